/*
 * Finds the fragment that owns a view by reading a fragment class name from view tags. When the
 * view has no name but the activity's root view carries the name tag, it climbs the parent chain
 * instead. The found name is turned into an object by reflection, and a weakly held cache keyed by
 * class name reuses that object. isFragment tests an object against the platform, support and
 * AndroidX Fragment classes, and getFragmentActivity calls getActivity reflectively.
 */
package com.ld.track.auto.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import com.ld.sdk.util.LDLog;
import com.ld.sdk.util.ResIdManager;

import java.lang.ref.WeakReference;

public class FragmentUtils {
    /**
     * A capacity of Integer.MAX_VALUE means the cache never evicts by count; the weak references
     * let instances be collected, after which a new one is built.
     */
    private static LruCache<String, WeakReference<Object>> instanceCache = new LruCache<>(Integer.MAX_VALUE);

    /**
     * 通过字符串创建出对象
     *
     * @param className 类名
     * @return 类的对象
     */
    public static Object getOrCreateInstance(String className) {
        try {
            if (!TextUtils.isEmpty(className)) {
                Object object;
                WeakReference<Object> instanceWeakReference = instanceCache.get(className);
                if (instanceWeakReference != null) {
                    object = instanceWeakReference.get();
                    if (object != null) {
                        return object;
                    }
                }
                // This builds a new instance through the public no-argument constructor, not the
                // fragment shown on screen; a missing class or constructor is logged and null
                // returned.
                object = Class.forName(className).newInstance();
                instanceCache.put(className, new WeakReference<>(object));
                return object;
            }
        } catch (Exception ex) {
            LDLog.e(ex);
        }
        return null;
    }

    /**
     * 判断某个对象是否是 Fragment
     *
     * @param object 传入的对象
     * @return 是否是一个 fragment
     */
    public static boolean isFragment(Object object) {
        if (object == null) {
            return false;
        }

        Class<?> supportV4Fragment = null;
        Class<?> androidXFragment = null;
        Class<?> appFragment = null;
        try {
            // Each class is looked up on its own, so a missing library does not stop the checks
            // for the others.
            appFragment = Class.forName("android.app.Fragment");
        } catch (Exception ignored) {
        }

        try {
            supportV4Fragment = Class.forName("android.support.v4.app.Fragment");
        } catch (Exception ignored) {
        }

        try {
            androidXFragment = Class.forName("androidx.fragment.app.Fragment");
        } catch (Exception ignored) {
        }

        if (supportV4Fragment == null && androidXFragment == null && appFragment == null) {
            return false;
        }
        try {
            if (supportV4Fragment != null && supportV4Fragment.isInstance(object)) {
                return true;
            }
            if (androidXFragment != null && androidXFragment.isInstance(object)) {
                return true;
            }
            if (appFragment == null) {
                return false;
            }
            return appFragment.isInstance(object);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * 获取 Fragment 所在的 Activity
     *
     * @param object Fragment 实例
     * @return Fragment 所在的 Activity
     */
    public static Activity getFragmentActivity(Object object) {
        try {
            // Any object with a public getActivity works; a non-Activity result throws
            // ClassCastException, which yields null.
            return (Activity) object.getClass().getMethod("getActivity").invoke(object);
        } catch (Exception ex) {
            return null;
        }
    }

    public static Object findFragment(View view, Activity activity) {
        if (view == null) {
            return null;
        }

        try {
            //view中设置
            String fragmentTag = (String) view.getTag(
                    ResIdManager.getId(view.getContext(), "ld_track_tag_view_fragment_name"));
            String fragmentTag2 = (String) view.getTag(
                    ResIdManager.getId(view.getContext(), "ld_track_tag_view_fragment_name2"));
            // A non-empty second tag takes precedence over the first.
            if (!TextUtils.isEmpty(fragmentTag2)) {
                fragmentTag = fragmentTag2;
            }

            //如果View中未设置Fragment，且所属Activity的根View设置了Fragment名称,则尝试向上查找
            if (TextUtils.isEmpty(fragmentTag)) {
                //如果 activity == null 则再次获取
                if (activity == null) {
                    activity = ViewUtils.getActivityFromView(view.getContext(), view);
                }

                if (activity != null) {
                    Window window = activity.getWindow();

                    // Only an active window's root view is checked for the name tag.
                    if (window != null && window.isActive()) {
                        View decorView = window.getDecorView();
                        View rootView = decorView.getRootView();
                        Object rootFragmentName = rootView.getTag(
                                ResIdManager.getId(activity, "ld_track_tag_view_fragment_name"));
                        // The root's tag acts only as a marker: its value is unused, and the name
                        // comes from walking the view's parents.
                        if (rootFragmentName != null) {
                            fragmentTag = findFragmentTag(view);
                        }
                    }
                }
            }

            // A null or empty tag makes getOrCreateInstance return null, so the view has no
            // fragment.
            return getOrCreateInstance(fragmentTag);
        } catch (Exception e) {
            LDLog.e(e);
            return null;
        }
    }

    /**
     * 向上遍历父ViewGroup，查找出包含 Fragment 关键字段的 ViewGroup 并返回关键字
     *
     * @param view View
     * @return 关键字
     */
    private static String findFragmentTag(View view) {
        try {
            ViewParent viewParent = view.getParent();
            String fragmentName = null;
            // The walk stops at the first parent with a non-empty tag or at a parent that is not a
            // View, and returns null when none is found.
            while (TextUtils.isEmpty(fragmentName) && (viewParent instanceof View)) {
                View parentView = (View) viewParent;
                fragmentName = (String) parentView.getTag(
                        ResIdManager.getId(view.getContext(), "ld_track_tag_view_fragment_name"));
                viewParent = viewParent.getParent();
            }
            return fragmentName;
        } catch (Exception e) {
            LDLog.e(e);
            // An empty string comes back only on an exception, such as a non-String tag failing
            // the cast.
            return "";
        }
    }
}
