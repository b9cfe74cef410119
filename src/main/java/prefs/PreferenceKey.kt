/*
 * Wraps the name a preference is stored under.
 */
package prefs

class PreferenceKey(val name: String)
