/* Hides the elements a user marked as ads on this site. rules is a JSON array of CSS selectors;
   the number of elements hidden is reported to customAdblock.onCustomAdBlocked. Loaded through a
   javascript: URL, so statements end with semicolons and comments use this form only. */
function hideAd(rules) {
    var selectors;
    try {
        selectors = JSON.parse(rules);
    } catch (e) {
        return;
    }
    var hidden = 0;
    for (var i = 0; i < selectors.length; i++) {
        var nodes;
        try {
            nodes = document.querySelectorAll(selectors[i]);
        } catch (e) {
            continue;
        }
        for (var j = 0; j < nodes.length; j++) {
            if (nodes[j].style.display != 'none') {
                nodes[j].style.setProperty('display', 'none', 'important');
                hidden++;
            }
        }
    }
    if (window.customAdblock) {
        window.customAdblock.onCustomAdBlocked(document.location.href, hidden);
    }
}
