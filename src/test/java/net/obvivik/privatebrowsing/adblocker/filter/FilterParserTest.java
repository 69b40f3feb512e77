/*
 * Parses rule lines with the full-rule parser and checks which filter class each becomes and how
 * it then matches. URL rules are probed through matchesRule with a URL, a request type name, the
 * page host, a third-party flag and a null final argument; hiding rules are probed through
 * getSelector and matchesHost. The last test adds parsed rules to a FallbackMatcher and expects a
 * non-null match for URLs they cover.
 */
package net.obvivik.privatebrowsing.adblocker.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import antivirus.privatebrowsing.adblocker.AdBlockerHelper.RuleType;
import net.obvivik.privatebrowsing.adblocker.matcher.FallbackMatcher;

/** Rule lines become the filter kinds the matchers and the hiding engine file them by. */
@RunWith(RobolectricTestRunner.class)
public class FilterParserTest {

    private final FilterParser parser = FilterParser.getInstanceFor(RuleType.TYPE_FULL);

    /**
     * Casts the parse result: a hiding rule here would throw ClassCastException, while a null
     * result passes through as null.
     */
    private UrlFilter url(String text) {
        return (UrlFilter) parser.parse(text);
    }

    @Test
    public void optionsExceptionsAndHidingRuleKinds() {
        assertNull(parser.parse("! a comment"));
        assertNull(parser.parse(""));
        // A single unknown option drops the whole rule, so parse returns null rather than a filter
        // without that option.
        assertNull(parser.parse("||ads.example.com^$script,no-such-option"));

        UrlFilter script = url("||ads.example.com^$script");
        // A script blocking rule reports type 1, while the hiding exception below reports 4.
        assertEquals(1, script.getType());
        assertTrue(script.matchesRule("http://x.ads.example.com/a.js", "SCRIPT", "page.org", true, null));
        assertFalse(script.matchesRule("http://x.ads.example.com/a.png", "IMAGE", "page.org", true, null));
        assertFalse(script.matchesRule("http://ads.example.org/a.js", "SCRIPT", "page.org", true, null));
        // A type the rules do not know matches nothing.
        assertFalse(script.matchesRule("http://ads.example.com/a", "WEBSOCKET", "page.org", true, null));
        assertFalse(script.matchesRule("http://ads.example.com/a", null, "page.org", true, null));

        // An inverted type matches other types but, as the DOCUMENT case shows, not documents.
        UrlFilter notImage = url("/banner/*$~image");
        assertTrue(notImage.matchesRule("http://a.com/banner/1.js", "SCRIPT", "a.com", false, null));
        assertFalse(notImage.matchesRule("http://a.com/banner/1.gif", "IMAGE", "a.com", false, null));
        assertFalse(notImage.matchesRule("http://a.com/banner/", "DOCUMENT", "a.com", false, null));

        UrlFilter thirdParty = url("||tracker.net^$third-party");
        assertTrue(thirdParty.matchesRule("http://tracker.net/t", "OTHER", "page.org", true, null));
        // The fourth argument is the third-party flag; with false, the $third-party rule does not
        // match even on its own host.
        assertFalse(thirdParty.matchesRule("http://tracker.net/t", "OTHER", "tracker.net", false, null));

        UrlFilter domains = url("/ad.js$domain=a.com|~b.a.com");
        assertTrue(domains.matchesRule("http://cdn.net/ad.js", "SCRIPT", "www.a.com", true, null));
        // The ~b.a.com exclusion wins for its subdomain, even though a.com also covers it.
        assertFalse(domains.matchesRule("http://cdn.net/ad.js", "SCRIPT", "x.b.a.com", true, null));
        assertFalse(domains.matchesRule("http://cdn.net/ad.js", "SCRIPT", "c.com", true, null));

        UrlFilter exception = url("@@||ads.example.com/ok/$image");
        assertTrue(exception instanceof WhitelistFilter);
        assertTrue(exception.matchesRule("http://ads.example.com/ok/1.png", "IMAGE", "page.org", true, null));

        HideFilter generic = (HideFilter) parser.parse("##.ad-box");
        assertTrue(generic instanceof ElemHideFilter);
        assertEquals(".ad-box", generic.getSelector());
        HideFilter scoped = (HideFilter) parser.parse("a.com,~b.a.com##.promo");
        assertTrue(scoped.matchesHost("x.a.com", null));
        assertFalse(scoped.matchesHost("y.b.a.com", null));
        // The older element syntax becomes a CSS selector list, here div.ad_box,div#ad_box.
        assertEquals("div.ad_box,div#ad_box", ((HideFilter) parser.parse("a.com#div(ad_box)")).getSelector());

        HideFilter hideException = (HideFilter) parser.parse("a.com#@#.ad-box");
        assertTrue(hideException instanceof HideExceptionFilter);
        assertEquals(4, hideException.getType());

        // A -abp-properties rule is split around the bracket: the quoted text becomes
        // regexpSource, and the text before and after it becomes selectorPrefix and
        // selectorSuffix.
        CssPropertyFilter css = (CssPropertyFilter) parser.parse("a.com##div > [-abp-properties='width: 300px'] span");
        assertEquals("width: 300px", css.regexpSource);
        assertEquals("div > ", css.selectorPrefix);
        assertEquals(" span", css.selectorSuffix);
        // Without a domain, the same property rule yields null.
        assertNull(parser.parse("##[-abp-properties='width: 300px']"));
    }

    @Test
    public void regexRulesAndRulesWithCapitalsAreFoundByTheMatcher() {
        FallbackMatcher matcher = new FallbackMatcher();
        // A rule wrapped in slashes is parsed as a regular expression, so ad12.js matches [0-9]+;
        // the second rule checks that capital letters in a rule still let match find it.
        matcher.add(parser.parse("/ad[0-9]+\\.js/"));
        matcher.add(parser.parse("/Promo/Banner.gif"));
        assertNotNull(matcher.match("http://cdn.net/ad12.js", "SCRIPT", "page.org", true, null));
        assertNotNull(matcher.match("http://cdn.net/Promo/Banner.gif", "IMAGE", "page.org", true, null));
    }
}
