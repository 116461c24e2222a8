/*
 * Shows a multiplication built from two random factors and checks the typed answer. The outcome
 * goes both to the activity result and to the IParentalGate observer held by LEGOSDKCom, which
 * must be set before this activity starts.
 */
package com.alnolin.android.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolin.android.sdk.core.LEGOSDKCom;
import com.callalin.legoquestandcollect.R;

import java.util.Random;

/**
 * <b>LEGOSDKParentalGate</b> asks a multiplication only a grown-up is expected to answer, and closes
 * with RESULT_OK for the right answer and RESULT_CANCELED otherwise.
 */
public class LEGOSDKParentalGate extends Activity
{
	private int answer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legosdk_parental_gate);

		Random random = new Random();
		// nextInt(14) yields 0 to 13, so each factor is 6 to 19 and the answer runs from 36 to
		// 361.
		int first = 6 + random.nextInt(14);
		int second = 6 + random.nextInt(14);
		answer = first * second;
		((TextView) findViewById(R.id.legosdk_gate_question)).setText(getString(R.string.legosdk_gate_question, first, second));

		final EditText answerText = findViewById(R.id.legosdk_gate_answer);
		Button ok = findViewById(R.id.legosdk_gate_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Compares text after trimming spaces; for first 8 and second 9, "72" passes while
				// "072" fails.
				boolean passed = String.valueOf(answer).equals(answerText.getText().toString().trim());
				setResult(passed ? RESULT_OK : RESULT_CANCELED);
				LEGOSDKCom.getInstance().getObsParentalGate().onParentalGateResult(passed);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// Reports failure before super finishes the activity. No result is set on this path, so
		// the caller gets the default RESULT_CANCELED.
		LEGOSDKCom.getInstance().getObsParentalGate().onParentalGateResult(false);
		super.onBackPressed();
	}
}
