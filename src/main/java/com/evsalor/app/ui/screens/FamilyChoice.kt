package com.evsalor.app.ui.screens

// Escolha de família: id conhecido, ou newName a criar; label para exibição.
data class FamilyChoice(val id: Int? = null, val newName: String = "", val label: String = "")
