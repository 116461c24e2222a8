package com.alnolin.android.sdk.legal;

/**
 * The language a legal document is shown in; the name, in lower case, is the language code of the
 * document's address.
 */
public enum Language
{
	EN, DA, DE, ES, FR, IT, JA, KO, ZH
}
