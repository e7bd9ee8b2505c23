/*
 * Walks PageLoadUtil through a refresh, a failed load-more, a retried load-more and a failed
 * refresh, checking the page number and the accumulated list after each step.
 */
package cn.norvemex.purchase.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PageLoadUtilTest {
    @Test
    public void firstPageClearsMorePagesAppendAndFailedLoadMoreStepsBack() {
        // With 2, a page of two items counts as having more data and a page of one does not, as
        // asserted below.
        PageLoadUtil util = new PageLoadUtil(2);
        List<String> all = new ArrayList<String>(Arrays.asList("old"));

        // A refresh sets page 1, and its first result replaces the old list contents instead of
        // appending to them.
        util.updataPage(true);
        assertEquals(1, util.getCurrentPage());
        List<String> page1 = Arrays.asList("a", "b");
        util.handleDatas(all, page1);
        assertEquals(Arrays.asList("a", "b"), all);
        assertTrue(util.judgeHasMoreData(page1));

        util.updataPage(false);
        assertEquals(2, util.getCurrentPage());
        util.handleDatas(all, null);
        assertFalse(util.judgeHasMoreData(null));
        assertEquals(Arrays.asList("a", "b"), all);
        // A null result on page 2 is expected to step the page back. The next load-more then asks
        // for page 2 again instead of page 3.
        util.updataPage(false);
        assertEquals(2, util.getCurrentPage());
        List<String> page2 = Arrays.asList("c");
        util.handleDatas(all, page2);
        assertEquals(Arrays.asList("a", "b", "c"), all);
        assertFalse(util.judgeHasMoreData(page2));

        util.updataPage(true);
        // A refresh that returns null keeps page 1 and leaves all three items in place.
        util.handleDatas(all, null);
        assertEquals(1, util.getCurrentPage());
        assertEquals(3, all.size());
    }
}
