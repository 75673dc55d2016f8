/*
 * Holds a success flag plus optional term identifiers, default term identifier and remaningString,
 * each null by default.
 */
package com.alrara.school.diary

import com.alrara.school.diary.data.TermIdent

class ParseAvailableTermsResult(val success: Boolean, val termIdents: ArrayList<TermIdent>? = null,
                                val defaultTermIdent: TermIdent? = null, val remaningString: String? = null)
