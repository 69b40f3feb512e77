/* Lets the user mark an element of the page as an ad: the next tap picks the element, hides it
   and hands its CSS selector, as a JSON string, to customAdblock.addCustomRule; a tap that picks
   no element calls customAdblock.warn. Loaded through a javascript: URL, so statements end with
   semicolons and comments use this form only. */
(function () {
    if (!window.customAdblock || window.customAdblockPicking) {
        return;
    }
    window.customAdblockPicking = true;
    function isPlainName(name) {
        return /^[A-Za-z_][A-Za-z0-9_-]*$/.test(name);
    }
    function selectorOf(node) {
        var parts = [];
        while (node && node.nodeType == 1 && node != document.body && node != document.documentElement) {
            var tag = node.tagName.toLowerCase();
            if (node.id && isPlainName(node.id)) {
                parts.unshift(tag + '#' + node.id);
                return parts.join(' > ');
            }
            var index = 1;
            for (var sibling = node.previousElementSibling; sibling; sibling = sibling.previousElementSibling) {
                if (sibling.tagName == node.tagName) {
                    index++;
                }
            }
            parts.unshift(tag + ':nth-of-type(' + index + ')');
            node = node.parentElement;
        }
        if (parts.length == 0) {
            return null;
        }
        parts.unshift('body');
        return parts.join(' > ');
    }
    function onPick(event) {
        event.preventDefault();
        event.stopPropagation();
        document.removeEventListener('click', onPick, true);
        window.customAdblockPicking = false;
        var selector = selectorOf(event.target);
        if (!selector) {
            window.customAdblock.warn();
            return;
        }
        event.target.style.setProperty('display', 'none', 'important');
        window.customAdblock.addCustomRule(document.location.href, JSON.stringify(selector));
    }
    document.addEventListener('click', onPick, true);
})();
