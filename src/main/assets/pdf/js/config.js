// Constants of the objects that form scripts use.
var display = { visible: 0, hidden: 1, noPrint: 2, noView: 3 };
var border = { s: "solid", d: "dashed", b: "beveled", i: "inset", u: "underline" };
