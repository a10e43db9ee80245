package unnamed

import androidx.appcompat.app.AppCompatActivity

/** The base class of the app's screens. */
open class BaseActivity : AppCompatActivity()
