package com.evsalor.app.ui.screens

// Choix de famille : id connu, ou newName à créer ; label pour l'affichage.
data class FamilyChoice(val id: Int? = null, val newName: String = "", val label: String = "")
