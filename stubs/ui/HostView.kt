// Stand-in for the UI framework's embedding: the view that the engine draws into.
package ui

import android.content.Context
import android.view.View

open class HostView(context: Context) : View(context)
