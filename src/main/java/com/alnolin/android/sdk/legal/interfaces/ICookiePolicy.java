package com.alnolin.android.sdk.legal.interfaces;

/** Implemented by the activity that presents the document; the view reports nothing back. */
public interface ICookiePolicy
{
}
