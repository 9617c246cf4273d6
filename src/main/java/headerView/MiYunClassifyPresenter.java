package headerView;

/**
 * Lists, creates, renames and deletes the cloud vault's folders and reads its capacity, for the
 * folder screen.
 */
public interface MiYunClassifyPresenter {
    void queryMiyunClassify();

    void queryMiyunCapacity();

    void createMiyunClassify(String name);

    void deleteMiyunClassify(long id);

    void modifyMiyunClassify(String newName, long id);

    void checkNameValidity(String name);

    void destory();
}
