package de.mellalor.android.vbooks.infrastructure.kiosk;

import android.os.Handler;
import android.os.Looper;

import de.mellalor.android.vbooks.model.book.KioskBook;
import de.mellalor.android.vbooks.model.user.UserProfile;
import de.mellalor.search_service.SearchService;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the kiosk server for the books of user profiles.
 */
public final class Kiosk {

    /**
     * Called on the UI thread, once per requested profile: either with its books or with the
     * error of its request.
     */
    public interface BookRequestResultListener {
        void onBookRequestResult(List<KioskBook> booklist);

        void onBookRequestError(KioskServer.RequestResult errorType);
    }

    private static Kiosk instance = null;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private Kiosk() {
    }

    public static synchronized Kiosk getInstance() {
        if (instance == null) {
            instance = new Kiosk();
        }
        return instance;
    }

    /**
     * Sends one {@link BookListRequest} per profile, one after the other on a background thread.
     * Each book is marked with the name of the profile it was requested for.
     */
    public void getBooksForUserProfiles(List<UserProfile> profiles, final BookRequestResultListener listener) {
        // Callers go on changing their list; the requests use the profiles as given now.
        final List<UserProfile> requested = new ArrayList<UserProfile>(profiles);
        final SearchService service = new SearchService(KioskServer.current());

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (UserProfile profile : requested) {
                    BookListRequest request = new BookListRequest();
                    request.set_profile(profile);
                    SearchService.SearchResult result;
                    try {
                        result = service.sendRequest(request, profile);
                    } catch (RuntimeException e) {
                        // A failure while the answer is handled: a result without status,
                        // reported as server error.
                        result = service.new SearchResult();
                    }
                    deliver(listener, profile, result);
                }
            }
        }, "kiosk-book-lists").start();
    }

    private void deliver(final BookRequestResultListener listener, UserProfile profile,
            SearchService.SearchResult result) {
        // An answer that is no book list (e.g. an error page) is reported as server error.
        if (result.get_status() == SearchService.Status.OK && result.get_result() instanceof BookListResult
                && !((BookListResult) result.get_result()).get_error()) {
            final List<KioskBook> books = new ArrayList<KioskBook>();
            for (KioskBookFromXml book : ((BookListResult) result.get_result()).get_books()) {
                book.set_profile_name(profile.name());
                books.add(book);
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBookRequestResult(books);
                }
            });
        } else {
            final KioskServer.RequestResult error = result.get_status() == SearchService.Status.CONNECTION_ERROR
                    ? KioskServer.RequestResult.NO_NETWORK : KioskServer.RequestResult.SERVER_ERROR;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBookRequestError(error);
                }
            });
        }
    }
}
