/* STAND-IN, not the DHTML calendar library (no registry serves it): its Calendar.setup.
   Calendar.setup({inputField, displayArea, ifFormat, daFormat, button}): a click on the button shows a
   date input; the date picked goes into inputField (ifFormat) and displayArea (daFormat). */
Calendar.setup = function (params) {
	var button = document.getElementById(params.button);
	var input = document.getElementById(params.inputField);
	var display = document.getElementById(params.displayArea);
	var picker = document.createElement("input");
	picker.type = "date";
	picker.style.display = "none";
	button.parentNode.insertBefore(picker, button.nextSibling);
	button.onclick = function () {
		picker.value = input.value;
		picker.style.display = "";
		picker.focus();
	};
	picker.onchange = function () {
		var p = picker.value.split("-");
		if (p.length != 3) {
			return;
		}
		var d = new Date(p[0], p[1] - 1, p[2]);
		input.value = Calendar.print(d, params.ifFormat);
		display.innerHTML = Calendar.print(d, params.daFormat);
		picker.style.display = "none";
	};
};
