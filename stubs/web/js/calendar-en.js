/* STAND-IN, not the DHTML calendar library (no registry serves it): its English texts.
   English texts of the date picker: the browser's date input shows its own. */
