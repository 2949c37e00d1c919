/* STAND-IN, not the DHTML calendar library (no registry serves it): its Calendar object for the Tomcat log page.
   Date picker of the pages (Calendar.setup is in calendar-setup.js): the browser's own date input. */
var Calendar = {
	/* d in a format of %Y, %m and %d, e.g. "%d/%m/%Y" */
	print: function (d, format) {
		function two(n) { return (n < 10 ? "0" : "") + n; }
		return format.replace("%Y", d.getFullYear()).replace("%m", two(d.getMonth() + 1)).replace("%d", two(d.getDate()));
	}
};
