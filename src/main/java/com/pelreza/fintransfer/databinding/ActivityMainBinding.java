/*
 * Gives typed access to the views of the main screen's layout. `inflate` builds the layout,
 * optionally adds it to a parent, and hands the root to `bind`. `bind` looks up each required view
 * by id under the root. If any view is missing, it stops and throws with that id's resource name;
 * otherwise the fields are filled once through the private constructor. Callers then read the
 * public final fields and `getRoot` to reach the views.
 */
package com.pelreza.fintransfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelreza.fintransfer.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Same view that `bind` received, cast to `ScrollView`; `getRoot` hands it back for use as the
     * screen's content.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Every public view field is non-null once an instance exists, because `bind` returns only
     * after each lookup has found its view.
     */
    @NonNull
    public final Button sendButton;
    @NonNull
    public final Button receiveButton;
    @NonNull
    public final Button discoverButton;
    @NonNull
    public final ListView deviceList;
    @NonNull
    public final Button connectButton;
    @NonNull
    public final LinearLayout confirmPanel;
    @NonNull
    public final TextView confirmCode;
    @NonNull
    public final Button acceptButton;
    @NonNull
    public final Button rejectButton;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final TextView progressText;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final Button pickButton;

    /**
     * Private, so `bind` is the only way to get an instance and its null checks always run first.
     */
    private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button sendButton,
            @NonNull Button receiveButton, @NonNull Button discoverButton,
            @NonNull ListView deviceList, @NonNull Button connectButton,
            @NonNull LinearLayout confirmPanel, @NonNull TextView confirmCode,
            @NonNull Button acceptButton, @NonNull Button rejectButton,
            @NonNull ProgressBar progressBar, @NonNull TextView progressText,
            @NonNull TextView statusText, @NonNull Button pickButton) {
        this.rootView = rootView;
        this.sendButton = sendButton;
        this.receiveButton = receiveButton;
        this.discoverButton = discoverButton;
        this.deviceList = deviceList;
        this.connectButton = connectButton;
        this.confirmPanel = confirmPanel;
        this.confirmCode = confirmCode;
        this.acceptButton = acceptButton;
        this.rejectButton = rejectButton;
        this.progressBar = progressBar;
        this.progressText = progressText;
        this.statusText = statusText;
        this.pickButton = pickButton;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and attaches nothing, leaving the caller to place the returned
        // root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passes `false` even when attaching, so `inflate` returns the layout's own root rather
        // than the parent; attaching is done separately below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When `attachToParent` is true, `parent` must not be null, or `addView` throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so the id of the failed lookup is still known after
        // `break`.
        int id;
        // Any lookup that returns null leaves this block early and falls through to the throw
        // below. Later lookups are skipped, so only the first missing view is reported. Lookups
        // run in alphabetical order of id name. For example, if both `confirmCode` and
        // `statusText` are absent, only `confirmCode` is named.
        missingId: {
            id = R.id.acceptButton;
            Button acceptButton = ViewBindings.findChildViewById(rootView, id);
            if (acceptButton == null) break missingId;
            id = R.id.confirmCode;
            TextView confirmCode = ViewBindings.findChildViewById(rootView, id);
            if (confirmCode == null) break missingId;
            id = R.id.confirmPanel;
            LinearLayout confirmPanel = ViewBindings.findChildViewById(rootView, id);
            if (confirmPanel == null) break missingId;
            id = R.id.connectButton;
            Button connectButton = ViewBindings.findChildViewById(rootView, id);
            if (connectButton == null) break missingId;
            id = R.id.deviceList;
            ListView deviceList = ViewBindings.findChildViewById(rootView, id);
            if (deviceList == null) break missingId;
            id = R.id.discoverButton;
            Button discoverButton = ViewBindings.findChildViewById(rootView, id);
            if (discoverButton == null) break missingId;
            id = R.id.pickButton;
            Button pickButton = ViewBindings.findChildViewById(rootView, id);
            if (pickButton == null) break missingId;
            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) break missingId;
            id = R.id.progressText;
            TextView progressText = ViewBindings.findChildViewById(rootView, id);
            if (progressText == null) break missingId;
            id = R.id.receiveButton;
            Button receiveButton = ViewBindings.findChildViewById(rootView, id);
            if (receiveButton == null) break missingId;
            id = R.id.rejectButton;
            Button rejectButton = ViewBindings.findChildViewById(rootView, id);
            if (rejectButton == null) break missingId;
            id = R.id.sendButton;
            Button sendButton = ViewBindings.findChildViewById(rootView, id);
            if (sendButton == null) break missingId;
            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) break missingId;
            // Assumes the layout root is a `ScrollView`; any other root type fails here with a
            // `ClassCastException` after all views were found.
            return new ActivityMainBinding((ScrollView) rootView, sendButton, receiveButton,
                    discoverButton, deviceList, connectButton, confirmPanel, confirmCode,
                    acceptButton, rejectButton, progressBar, progressText, statusText,
                    pickButton);
        }
        // Turns the numeric id into its resource name so the message names the missing view, not
        // just a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
