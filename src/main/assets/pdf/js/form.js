// The document object that form scripts run with as "this", and their event.
function Event(name, targetName) {
    this.name = name;
    this.targetName = targetName;
    this.target = targetName === null ? null : new Field(targetName);
    this.rc = true;
    this.value = "";
    this.change = "";
    this.willCommit = false;
}

var doc = {
    getField: function (cName) {
        return msApp.getFieldChildren(cName) === null ? null : new Field(cName);
    },
    calculateNow: function () {
        msApp.docCalculateNow();
    },
    get calculate() {
        return msApp.calculationsEnabled() == "true";
    },
    set calculate(b) {
        msApp.setCalculationsEnabled(String(b));
    }
};

var event = new Event("Init", null);
