package com.alnolin.android.sdk.legal.interfaces;

/** Implemented by the activity that presents the parental gate; the gate reports whether it was passed. */
public interface IParentalGate
{
	void onParentalGateResult(boolean passed);
}
