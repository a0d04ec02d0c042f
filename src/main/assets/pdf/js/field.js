// Form fields of the document, read and written through msApp.
function Field(name) {
    this.name = name;
}

Field.prototype = {
    get value() {
        var v = msApp.getFieldValue(this.name);
        return v === null ? "" : eval("(" + v + ")");
    },
    set value(v) {
        msApp.setFieldValue(this.name, JSON.stringify(v === null || v === undefined ? "" : String(v)));
    },
    get valueAsString() {
        return String(this.value);
    },
    set display(d) {
        msApp.setFieldDisplay(this.name, String(d));
    },
    isBoxChecked: function (nWidget) {
        return msApp.isFieldBoxChecked(this.name, nWidget) == "true";
    },
    getArray: function () {
        var kids = msApp.getFieldChildren(this.name);
        if (kids === null || kids == "null") return [this];
        var names = eval(kids), res = [];
        for (var i = 0; i < names.length; i++)
            res = res.concat(new Field(names[i]).getArray());
        return res;
    }
};
