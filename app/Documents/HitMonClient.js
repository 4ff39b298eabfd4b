// Client script of the monitor's web UI. The logon FRAMESET loads it, so its functions and values
// live in "top"; the pages of headFrame and bodyFrame call them as top.xxx().
// Values the pages set: top.nics (AboutPage), top.siteId, top.defaultNic, top.secid (summary page).

var nics = [];
var secid = [];
var siteId = "NOT_SET";
var defaultNic = "-any-";
var currentDevice = null;

// Device types (Device.MODEL_CODES) with their labels.
var MODEL_CODES = ["df", "hcap", "enas", "hpnp", "hdds", "a500", "bd", "cisco", "fc9k", "mcd", "na", "ql", "walk", "gensw"];
var MODEL_LABELS = ["DF disk array", "HCAP (Archivas)", "NAS controller (C2NAS)", "NAS Platform", "Data Discovery Suite",
	"Adic i500", "Brocade", "Cisco", "FC switch (FC-MGMT)", "McData", "NetApp", "QLogic", "MIB walk", "Software (update)"];
var CER_LABELS = ["Default", "No", "Local", "Yes"];

function htmlText(s) {
	return String(s == null ? "" : s).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;").replace(/"/g, "&quot;");
}

function options(values, labels, current) {
	var s = "";
	for (var i = 0; i < values.length; i++)
		s += "<option value=\"" + htmlText(values[i]) + "\"" + (values[i] == current ? " selected" : "") + ">" +
			htmlText(labels ? labels[i] : values[i]) + "</option>\n";
	return s;
}

// A device as the device form shows it; Device.buildModifyPage fills one and calls display().
function Device(name, location, siteId) {
	this.type = "";
	this.name = name;
	this.location = location;
	this.siteId = siteId;
	this.serial = "";
	this.ip1 = "";
	this.nic1 = top.defaultNic;
	this.ip2 = "";
	this.nic2 = top.defaultNic;
	this.securityId = "";
	this.cerid = "Default";
	this.enabled = true;
	this.trace = false;
	this.reference = 0;
	this.previous = "";
	this.softSerial = false;
}

Device.prototype.setType = function (code) {
	this.type = code;
};

function inputRow(label, name, value) {
	return "<tr><th>" + label + "</th><td><input type=\"text\" name=\"" + name + "\" value=\"" + htmlText(value) +
		"\" size=\"40\"></td></tr>\n";
}

function selectRow(label, name, values, labels, current) {
	return "<tr><th>" + label + "</th><td><select name=\"" + name + "\">" + options(values, labels, current) +
		"</select></td></tr>\n";
}

// Writes the add/modify form of this device into the body frame.
Device.prototype.display = function () {
	var isNew = !(this.reference > 0);
	var nicList = top.nics.length > 0 ? top.nics : ["-any-"];
	var s = "<html><head><title>Monitor: " + (isNew ? "Add" : "Modify") + " Device</title>\n" +
		"<link rel=\"stylesheet\" type=\"text/css\" href=\"dfStyle.css\"></head><body>\n" +
		"<h2>" + (isNew ? "Add a Device" : "Modify or Delete Device " + htmlText(this.name)) + "</h2>\n" +
		"<form name=\"device\" method=\"post\" action=\"" + (isNew ? "CGI-ADD" : "CGI-DELMOD") + "\">\n" +
		"<input type=\"hidden\" name=\"reference\" value=\"" + this.reference + "\">\n" +
		"<input type=\"hidden\" name=\"previous\" value=\"" + htmlText(this.previous) + "\">\n<table>\n";
	if (isNew)
		s += selectRow("Device Type", "type", MODEL_CODES, MODEL_LABELS, this.type);
	else
		s += "<tr><th>Device Type</th><td>" + htmlText(MODEL_LABELS[MODEL_CODES.indexOf(this.type)] || this.type) + "<input type=\"hidden\" name=\"type\" value=\"" +
			htmlText(this.type) + "\"></td></tr>\n";
	s += inputRow("Name", "name", this.name) + inputRow("Location", "location", this.location) +
		inputRow("Site Id", "siteId", this.siteId) + inputRow("Serial Number", "serial", this.serial) +
		inputRow("IP Address 1", "ip1", this.ip1) + selectRow("Interface 1", "nic1", nicList, null, this.nic1) +
		inputRow("IP Address 2", "ip2", this.ip2) + selectRow("Interface 2", "nic2", nicList, null, this.nic2) +
		selectRow("Security Id (SNMP)", "securityId", [""].concat(top.secid), ["-none-"].concat(top.secid), this.securityId) +
		selectRow("Call Home on Error", "cerid", CER_LABELS, null, this.cerid) +
		selectRow("Monitored", "enabled", ["true", "false"], ["Yes", "No"], String(this.enabled)) +
		selectRow("Trace", "trace", ["false", "true"], ["No", "Yes"], String(this.trace)) +
		"</table>\n<p><input type=\"submit\" name=\"submit\" value=\"" + (isNew ? "Add" : "Modify") + "\">\n";
	if (!isNew)
		s += "<input type=\"submit\" name=\"submit\" value=\"Delete\" onClick=\"return confirm('Delete this device?')\">\n";
	s += "</p></form>\n<p><a href=\"CGI-SUMMARY\">Device Summary</a></p></body></html>\n";
	var doc = top.bodyFrame.document;
	doc.open();
	doc.write(s);
	doc.close();
};

// Menu and summary page: an empty device form.
function addNewDevice() {
	top.currentDevice = new top.Device("", "", top.siteId);
	top.currentDevice.display();
}

// User management form: each password box NAME must equal its NAME_confirm box.
function passwordCheck(form) {
	for (var i = 0; i < form.elements.length; i++) {
		var e = form.elements[i];
		if (e.type != "password" || /_confirm$/.test(e.name))
			continue;
		var other = form.elements[e.name + "_confirm"];
		if (other && other.value != e.value) {
			alert("The two passwords of " + e.name + " differ.");
			return false;
		}
	}
	return true;
}

// Debug page: the summed weight of the checked trace sections.
function traceWeight(form, weights, names) {
	var sum = 0;
	for (var i = 0; i < names.length; i++)
		if (form.elements[names[i]] && form.elements[names[i]].checked)
			sum += weights[i];
	return sum;
}

function localWeight(box, weights, names) {
	window.status = "Trace load: " + traceWeight(box.form, weights, names);
	return true;
}

function checkWeight(form, weights, names) {
	var sum = traceWeight(form, weights, names);
	return sum <= 100 || confirm("The selected trace options (load " + sum + ") may slow the monitor. Continue?");
}

// FTP agent form: the port follows the SSL box (990 implicit FTPS, 21 plain) unless set otherwise.
function setFtpSslPort(form) {
	var port = form.elements["cfg_ftpport"];
	if (!port)
		return true;
	if (form.elements["cfg_ftpSslId"].checked && port.value == "21")
		port.value = "990";
	else if (!form.elements["cfg_ftpSslId"].checked && port.value == "990")
		port.value = "21";
	return true;
}

// Proxy selection of an agent form: the proxy fields are usable unless the first type (none) is chosen.
function showProxy(select) {
	var none = select.selectedIndex == 0;
	for (var i = 0; i < select.form.elements.length; i++) {
		var e = select.form.elements[i];
		if (/^cfg_proxy/.test(e.name) && e.name != "cfg_proxyType" && e.type != "hidden") {
			e.disabled = none;
			e.className = none ? "cedisab" : "ceenab";
		}
	}
	return true;
}
