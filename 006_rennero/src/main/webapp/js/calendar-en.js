/* English texts of the date picker: the browser's date input shows its own. */
