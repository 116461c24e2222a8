package com.alnolin.android.sdk.legal.interfaces;

/** Implemented by the activity that presents the parental gate; the gate reports nothing back. */
public interface IParentalGate
{
}
