// Number helpers of form scripts: reading a number, sums of fields, number formats.
function AFMakeNumber(v) {
    if (typeof v == "number") return v;
    if (v === null || v === undefined) return null;
    var s = String(v).replace(/\s/g, "").replace(",", ".");
    if (s === "" || isNaN(Number(s))) return null;
    return Number(s);
}

function AFSimple_Calculate(cFunction, cFields) {
    var names = typeof cFields == "string" ? cFields.split(",") : cFields;
    var values = [];
    for (var i = 0; i < names.length; i++) {
        var f = doc.getField(String(names[i]).replace(/^\s+|\s+$/g, ""));
        if (f === null) continue;
        var kids = f.getArray();
        for (var j = 0; j < kids.length; j++) {
            var n = AFMakeNumber(kids[j].value);
            values.push(n === null ? 0 : n);
        }
    }
    var res = cFunction == "PRD" ? 1 : 0;
    for (var k = 0; k < values.length; k++) {
        var x = values[k];
        if (cFunction == "PRD") res *= x;
        else if (cFunction == "MIN") res = k == 0 ? x : Math.min(res, x);
        else if (cFunction == "MAX") res = k == 0 ? x : Math.max(res, x);
        else res += x;
    }
    if (cFunction == "AVG" && values.length > 0) res /= values.length;
    event.value = res;
}

function AFNumber_Format(nDec, sepStyle, negStyle, currStyle, strCurrency, bCurrencyPrepend) {
    var n = AFMakeNumber(event.value);
    if (n === null) { event.value = ""; return; }
    var s = Math.abs(n).toFixed(nDec);
    var parts = s.split(".");
    if (sepStyle == 0 || sepStyle == 2)
        parts[0] = parts[0].replace(/\B(?=(\d{3})+(?!\d))/g, sepStyle == 0 ? "," : ".");
    s = parts.length > 1 ? parts[0] + (sepStyle >= 2 ? "," : ".") + parts[1] : parts[0];
    if (strCurrency) s = bCurrencyPrepend ? strCurrency + s : s + strCurrency;
    if (n < 0) s = negStyle == 2 || negStyle == 3 ? "(" + s + ")" : "-" + s;
    event.value = s;
}

function AFNumber_Keystroke(nDec, sepStyle) {
    var sep = sepStyle >= 2 ? "," : ".";
    var ok = sepStyle >= 2 ? /^[+-]?[0-9 .]*,?[0-9]*$/ : /^[+-]?[0-9 ,]*\.?[0-9]*$/;
    if (event.willCommit) {
        event.rc = event.value === "" || AFMakeNumber(String(event.value).replace(sep == "," ? "." : ",", "")) !== null;
    } else {
        var v = String(event.value);
        event.rc = ok.test(v.substring(0, event.selStart) + event.change + v.substring(event.selEnd));
    }
}

function AFRange_Validate(bGreaterThan, nGreaterThan, bLessThan, nLessThan) {
    var n = AFMakeNumber(event.value);
    if (n === null) return;
    if ((bGreaterThan && n < nGreaterThan) || (bLessThan && n > nLessThan)) {
        app.alert("The value must be within the range.", 0);
        event.rc = false;
    }
}
