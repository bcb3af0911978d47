/*
 * Binds an inflated web layout by finding the navigation bar and WebView under the given root,
 * which may be any View type since no cast is applied.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Binding for the web page layouts (activity_web_popup and activity_html_viewer): the navigation
 * bar and the web view.
 */
public final class ActivityWebPopupBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final View navBar;

  @NonNull
  public final WebView webView;

  public ActivityWebPopupBinding(@NonNull View rootView, @NonNull View navBar, @NonNull WebView webView) {
    this.rootView = rootView;
    this.navBar = navBar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebPopupBinding bind(@NonNull View rootView) {
    // id always names the lookup in progress, so on failure it holds the missing view; for example
    // when the nav bar is found but the WebView is not, id equals R.id.web_view at the report.
    int id = R.id.nav_bar;
    View navBar = ViewBindings.findChildViewById(rootView, id);
    if (navBar != null) {
      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView != null) {
        return new ActivityWebPopupBinding(rootView, navBar, webView);
      }
    }
    ViewBindingErrors.reportError("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    return null;
  }
}
