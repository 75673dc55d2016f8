/*
 * Declares an empty class named Bibba with no members.
 */
package com.alrara.school.diary.ui.fragment

class Bibba
