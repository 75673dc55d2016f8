package com.alrara.school.diary.ui.fragment

val screenshotingMode = false
