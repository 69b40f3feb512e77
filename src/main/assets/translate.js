/* Stand-in for the page translator, a translation service this program does not have. The tab
   adds it to its page (BrowserTab.startTranslate) and the browser serves it from its assets at
   liebiao/jaguar/translate.js, with the mark liebiao/jaguar/translate.png. translatePage(language)
   marks the page as shown in that language and cancelTranslatePage() takes the mark away again;
   no text is translated. */
(function () {
    var MARK_ID = "xpTranslateMark";

    window.translatePage = function (language) {
        if (!language) {
            return;
        }
        document.documentElement.lang = language;
        if (document.getElementById(MARK_ID)) {
            return;
        }
        var mark = document.createElement("img");
        mark.id = MARK_ID;
        mark.src = "liebiao/jaguar/translate.png";
        mark.style.cssText = "position:fixed;right:8px;bottom:8px;width:24px;height:24px;z-index:2147483647;";
        document.body.appendChild(mark);
    };

    window.cancelTranslatePage = function () {
        var mark = document.getElementById(MARK_ID);
        if (mark) {
            mark.parentNode.removeChild(mark);
        }
    };
})();
