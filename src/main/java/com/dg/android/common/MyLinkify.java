package com.dg.android.common;

import android.content.Context;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Makes Evernote note links in a text clickable. The links open through the app's Evernote
 * filter (evernote scheme, www.evernote.com and yinxiang.com hosts).
 */
public class MyLinkify {

    private static final Pattern EVERNOTE_LINK = Pattern.compile(
            "(evernote:///|https?://(www\\.evernote\\.com|([\\w-]+\\.)*yinxiang\\.com)/)\\S+");

    private MyLinkify() {
    }

    public static void linkifyEvernote(Context context, TextView textView) {
        Linkify.addLinks(textView, EVERNOTE_LINK, null);
    }
}
