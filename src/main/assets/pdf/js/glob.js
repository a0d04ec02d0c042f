// The application object of form scripts; messages go to the program through msApp.
var app = {
    viewerType: "Reader",
    platform: "ANDROID",
    alert: function (cMsg, nIcon, nType, cTitle) {
        if (typeof cMsg == "object" && cMsg !== null) {
            nIcon = cMsg.nIcon; nType = cMsg.nType; cTitle = cMsg.cTitle; cMsg = cMsg.cMsg;
        }
        var r = msApp.alert(String(cMsg), String(nIcon === undefined ? 0 : nIcon),
            String(nType === undefined ? 0 : nType), String(cTitle === undefined ? "" : cTitle));
        return r === null ? 1 : Number(r);
    }
};
