package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import timber.log.Timber;

/**
 * Bottom sheet behavior whose nested scrolling child can be chosen by the caller. A sheet holding
 * several lists hands over the list the user touched, so that list scrolls inside the sheet and the
 * sheet drags down only when that list is at its top.
 */
public class MyBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private static Field childRefField;

    public MyBottomSheetBehavior() {
    }

    public MyBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <V extends View> MyBottomSheetBehavior<V> from(@NonNull V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof MyBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with MyBottomSheetBehavior");
        }
        return (MyBottomSheetBehavior<V>) behavior;
    }

    /**
     * The base behavior keeps the scrolling child it found at layout in a package field; this
     * replaces it with the given view.
     */
    public void setNestedScrollingChildRef(View view) {
        try {
            if (childRefField == null) {
                childRefField = BottomSheetBehavior.class.getDeclaredField("nestedScrollingChildRef");
                childRefField.setAccessible(true);
            }
            childRefField.set(this, new WeakReference<>(view));
        } catch (ReflectiveOperationException e) {
            Timber.e(e);
        }
    }
}
