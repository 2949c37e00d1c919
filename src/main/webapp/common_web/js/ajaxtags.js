/* The AJAX helper of the pages (the Tomcat log page's Getlog button): AJAXInteraction(url, callback)
   GETs url and hands the answer to callback as data['txt'] (its text) and data['xml']. */
function AJAXInteraction(url, callback) {
	this.doGet = function () {
		var req = new XMLHttpRequest();
		req.onreadystatechange = function () {
			if (req.readyState == 4) {
				callback({ txt: req.status == 200 ? req.responseText : "", xml: req.responseXML });
			}
		};
		req.open("GET", url, true);
		req.send(null);
	};
}
