// Stand-in for appcompat's ContextThemeWrapper, which Glide names when it loads a placeholder: the JVM
// must find the class to link Glide (ART does not). Without AppCompatResources Glide loads the drawable itself.
package androidx.appcompat.view

import android.content.Context
import android.content.res.Resources

class ContextThemeWrapper(base: Context, theme: Resources.Theme) : android.view.ContextThemeWrapper(base, theme)
