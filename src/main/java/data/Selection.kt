package data

/**
 * A value picked for a text field (a suggestion, a scanned or remembered entry); ExpandableSearchView
 * puts its text into the search field.
 */
class Selection(val text: String?)
