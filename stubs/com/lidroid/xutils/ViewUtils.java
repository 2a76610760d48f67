// Part of this project's stand-in replacement for xUtils 2 (com.lidroid.xutils), written from the program's calls.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Sets @ViewInject fields to their views and binds @OnClick methods (View) as click listeners,
 * in the class and its superclasses (up to the android / java classes). A view that is not
 * found, or not of the field's type, leaves the field unchanged.
 */
public class ViewUtils {

    private interface Finder {
        View find(int id);
    }

    private ViewUtils() {
    }

    public static void inject(Activity activity) {
        injectInto(activity, activity::findViewById);
    }

    public static void inject(Object handler, View view) {
        injectInto(handler, view::findViewById);
    }

    private static void injectInto(final Object target, Finder finder) {
        for (Class<?> c = target.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) continue;
                View view = finder.find(inject.value());
                if (view == null || !field.getType().isInstance(view)) continue;
                try {
                    field.setAccessible(true);
                    field.set(target, view);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
            // Of xUtils' event annotations, only OnClick is bound here; others such as OnLongClick
            // or OnItemClick have no effect.
            for (final Method method : c.getDeclaredMethods()) {
                OnClick onClick = method.getAnnotation(OnClick.class);
                if (onClick == null) continue;
                method.setAccessible(true);
                for (int id : onClick.value()) {
                    View view = finder.find(id);
                    if (view != null) view.setOnClickListener(v -> invoke(target, method, v));
                }
            }
        }
    }

    private static void invoke(Object target, Method method, View view) {
        try {
            method.invoke(target, view);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isFrameworkClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.");
    }
}
