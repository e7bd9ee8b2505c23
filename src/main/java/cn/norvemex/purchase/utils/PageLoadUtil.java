package cn.norvemex.purchase.utils;

import java.util.List;

/** Paging state of a list: pages are 1-based. */
public class PageLoadUtil {
    private final int pageSize;
    private int currentPage = 1;

    public PageLoadUtil(int pageSize) {
        this.pageSize = pageSize;
    }

    public void updataPage(boolean isRefresh) {
        currentPage = isRefresh ? 1 : currentPage + 1;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    /** newPage null means the request failed: the list stays and a failed load-more steps back. */
    public <T> void handleDatas(List<T> all, List<T> newPage) {
        if (newPage == null) {
            if (currentPage > 1) {
                currentPage--;
            }
            return;
        }
        if (currentPage == 1) {
            all.clear();
        }
        all.addAll(newPage);
    }

    public boolean judgeHasMoreData(List<?> newPage) {
        return newPage != null && newPage.size() >= pageSize;
    }
}
