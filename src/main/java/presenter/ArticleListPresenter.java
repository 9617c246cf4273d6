package presenter;

/**
 * Pages through a channel's article list for the article list screen.
 */
public interface ArticleListPresenter {
    void loadArticles();

    void loadNextPage();

    void cancelQuery();

    void notifyLoading();

    void notifyLoadComplete();

    void destroy();
}
