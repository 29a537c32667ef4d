/*
 * Binds the item_profile_menu_wechat layout to its LinearLayout root and one TextView,
 * textWechatLogin. Both inflate overloads inflate the layout and pass the root to bind, which can
 * also wrap an existing view. bind looks up the TextView by ID and throws a NullPointerException
 * naming that ID if it is absent, so a returned binding never holds a null field.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class ItemProfileMenuWechatBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView textWechatLogin;

    private ItemProfileMenuWechatBinding(@NonNull LinearLayout rootView,
            @NonNull TextView textWechatLogin) {
        this.rootView = rootView;
        this.textWechatLogin = textWechatLogin;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemProfileMenuWechatBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProfileMenuWechatBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only gives the root layout params here; the root is attached below when
        // requested, so bind gets the layout's root.
        View root = inflater.inflate(R.layout.item_profile_menu_wechat, parent, false);
        // When attachToParent is true, parent must be non-null because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemProfileMenuWechatBinding bind(@NonNull View rootView) {
        int id = R.id.text_wechat_login;
        // The lookup searches beneath rootView by ID and yields null when no such child exists.
        TextView textWechatLogin = ViewBindings.findChildViewById(rootView, id);
        if (textWechatLogin == null) {
            // Converts the int ID to its full package:id/text_wechat_login name so the exception
            // names the view.
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // rootView must be a LinearLayout; otherwise this cast throws ClassCastException.
        return new ItemProfileMenuWechatBinding((LinearLayout) rootView, textWechatLogin);
    }
}
