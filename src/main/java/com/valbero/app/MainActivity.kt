package com.valbero.app

import androidx.activity.ComponentActivity

/** The launcher activity; its content comes with the start (issue 10). */
class MainActivity : ComponentActivity()
