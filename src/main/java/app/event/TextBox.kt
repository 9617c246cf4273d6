package app.event

/**
 * str defaults to empty, so TextBox() is valid without an argument.
 */
class TextBox(val str: String = "")
