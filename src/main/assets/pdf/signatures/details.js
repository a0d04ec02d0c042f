// The details pages' scripts: a certificate link opens that certificate's details, opened and
// closed sections and the scroll position are reported so that a rebuilt page keeps them.
function showCert(link) {
    jsListener.showCertDetails(link.getAttribute("data-sig-hash") || "", link.getAttribute("data-cert-hash") || "",
            link.getAttribute("data-cert-type") || "");
}

function setScrollTop(top, delay) {
    setTimeout(function () { document.documentElement.scrollTop = top; document.body.scrollTop = top; }, delay);
}

function scrollTo(id) {
    var element = document.getElementById(id);
    if (element)
        element.scrollIntoView();
}

window.onscroll = function () {
    jsListener.onScroll(window.pageYOffset);
};

document.addEventListener("toggle", function (event) {
    if (event.target.id)
        jsListener.onDetailsClick(event.target.id, event.target.open);
}, true);
