/*
 * Shows the detail screen for one Book and handles every action on it. The book must be passed in
 * with setInfo before onCreateView runs, or updateInterface leaves the views unfilled.
 * onCreateView binds the views and fills them from the book. It then runs the storage-permission
 * check, which on success, or directly on API 29 and later, may start GetAdditionalInfoTask. That
 * task fetches fuller details through Api on the activity's executor and redraws the screen with
 * the result. One EventHandler routes all clicks to reading, downloading or deleting, favourites,
 * likes, sharing, buying, or searches through MainActivity. The book field is the state every step
 * reads, and only a successful fetch replaces it.
 */
package com.stack.booklib2.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.stack.booklib2.Api;
import com.stack.booklib2.Author;
import com.stack.booklib2.Book;
import com.stack.booklib2.BookCategory;
import com.stack.booklib2.Bookmark;
import com.stack.booklib2.MainActivity;
import com.stack.booklib2.R;
import com.stack.booklib2.SearchTask;
import com.stack.booklib2.Tools;
import com.stack.booklib2.util;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class BookInfoFragment extends SearchableFragment {

    /**
     * Request code that ties the permission request sent in checkPermissions to the branch in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_DATA_PERMISSION = 1;

    private ImageView cover;
    private TextView title, description, author, category;
    private Book book;

    private View readBtn, downloadBtn, buyBtn;
    private View btnFavorite, searchByAuthor, searchByGenre,btnShare,btnLike;
    private Button copyright;

    /**
     * Holds the running fetch so onDestroy can cancel it; it stays null when getBookInfo decides
     * no fetch is needed.
     */
    private GetAdditionalInfoTask currentTask;
    /**
     * One listener instance is shared by all buttons; it tells them apart by comparing the clicked
     * view with these fields.
     */
    private EventHandler eventHandler = new EventHandler();

    /**
     * Set to true when the download button is hidden, either because rightholders closed the book
     * or because it comes from the second library.
     */
    boolean fg_closed = false;

    /**
     * Marks this fragment as searchable for the SearchableFragment base class; onCreateView calls
     * it first.
     */
    @Override
    protected void setIsSearchable() {
        isSearchable = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setIsSearchable();

        View view = inflater.inflate(R.layout.book_full_info_row, null);
        cover = (ImageView) view.findViewById(R.id.cover_image);
        cover.setImageResource(R.drawable.stub);
        // The cover takes a quarter of the display width at a 3:4 aspect ratio, e.g. a 1080 px
        // wide display gives 270 x 360.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth()/4;
        cover.setLayoutParams(new RelativeLayout.LayoutParams(width, 4*width/3));

        title = (TextView) view.findViewById(R.id.title);
        description = (TextView) view.findViewById(R.id.description);
        author = (TextView) view.findViewById(R.id.author_name);
        category = (TextView) view.findViewById(R.id.category);

        readBtn = view.findViewById(R.id.read);
        downloadBtn = view.findViewById(R.id.download);
        buyBtn = view.findViewById(R.id.btn_buy);
        btnFavorite = view.findViewById(R.id.btn_favorite);
        searchByAuthor = view.findViewById(R.id.search_by_author);
        searchByGenre = view.findViewById(R.id.search_by_genre);
        copyright = (Button) view.findViewById(R.id.copyright);
        btnShare = view.findViewById(R.id.btn_share);
        // On builds with util.FG_SAMSUNG set, the share button stays in the layout but is hidden.
        if(util.FG_SAMSUNG)
            btnShare.setVisibility(View.INVISIBLE);

        btnLike = view.findViewById(R.id.btnLike);
        TextView txt = (TextView) view.findViewById(R.id.t1);
        // The same typeface is applied to both fixed labels t1 and t2; the other views below load
        // their typefaces from assets one by one.
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "Parangon 430C.otf");
        txt.setTypeface(face);
        txt = (TextView) view.findViewById(R.id.t2);
        txt.setTypeface(face);

        author.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
        title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 430C.otf"));
        description.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
        category.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
        ((Button)readBtn).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
        ((Button)downloadBtn).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
        copyright.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));


        downloadBtn.setOnClickListener(eventHandler);
        readBtn.setOnClickListener(eventHandler);
        buyBtn.setOnClickListener(eventHandler);
        // The buy button is wired up but hidden, so buying is reached only through the read button
        // on books closed by rightholders.
        buyBtn.setVisibility(View.GONE);
        btnFavorite.setOnClickListener(eventHandler);
        searchByAuthor.setOnClickListener(eventHandler);
        searchByGenre.setOnClickListener(eventHandler);
        copyright.setOnClickListener(eventHandler);
        btnShare.setOnClickListener(eventHandler);
        btnLike.setOnClickListener(eventHandler);

        TextView contentsTitle = (TextView) view.findViewById(R.id.contents_title);
        contentsTitle.setVisibility(View.GONE);

        // The screen is drawn from the book passed to setInfo first; any fetch started by
        // checkPermissions redraws it later.
        updateInterface();
        checkPermissions();

        // Act 1 is sent when the view is created; the reply sets the like icon colour and count,
        // and EventHandler later reads that colour.
        likeProc(btnLike,1);


        return view;
    }

    /**
     * Starts GetAdditionalInfoTask only for a book that is not from the second library and has no
     * local TXT file. Any exception, such as a missing activity executor, is logged, and the
     * screen keeps the data it already has.
     */
    private void getBookInfo()
    {
        try {
            File tmp_book_file = new File(book.getBookTXTPath());
            Log.i("***GET BOOK INFO", "BOOK:" + book);
            // Additional info is loaded only for this library's books that are not downloaded yet
            if(!book.getIsFromLib2() && (!tmp_book_file.exists()))
                currentTask = new GetAdditionalInfoTask().execute(((MainActivity) getActivity()).executorService);
        } catch (Exception e)
        {e.printStackTrace();
        }

    }

    /**
     * Copies the current book into the views; it is safe to call again after a fetch, but it only
     * ever switches the download label to "delete", never back.
     */
    private void updateInterface() {
        if (book == null)
            return;

        // Each name is followed by ", " and the last two characters are cut off, e.g. categories A
        // and B give "A, B, " and then "A, B". An empty list leaves the category text unchanged.
        if(book.getCategories()!=null) {
            String categories = "";
            for(int i = 0; i<book.getCategories().size(); i++) {
                categories = categories + book.getCategories().get(i).getName() + ", ";
            }
            if(categories.length()!=0) {
                category.setText(categories.substring(0, categories.length()-2));
            }
        } else {
            category.setText(getActivity().getString(R.string.undefined_genre));
        }

        title.setText(book.getTitle());
        author.setText(book.getAuthor().getName());
        description.setText(book.getDescription());
        // Either a TXT or a PDF copy on disk counts as downloaded, matching the test the download
        // click uses.
        if (new File(book.getBookTXTPath()).exists()
                || new File(book.getBookPDFPath()).exists())
            ((Button) downloadBtn).setText(getActivity().getString(R.string.delete_file));
        if (Tools.isFavorite(getActivity(), book))
            ((ImageView) btnFavorite).setImageResource(R.drawable.favorite_on);
        // Ion loads the cover asynchronously and shows the stub image both while loading and on
        // failure.
        Ion.with(cover).placeholder(R.drawable.stub).error(R.drawable.stub).load(book.getCoverImageUrl());

        // A closed book keeps its read button, relabelled; EventHandler sends that click to
        // openBuyLink.
        if(book.getIsClosedByRightholder())
        {
            ((Button) readBtn).setText("Закрыто правообладателями");
            downloadBtn.setVisibility(View.GONE);
            fg_closed = true;
        }

        //для другой библиотеки из файла пока не загружаем
        if(book.getIsFromLib2()){
            // Books from the second library cannot be downloaded from this screen, so the download
            // button is hidden for them.
            downloadBtn.setVisibility(View.GONE);
            fg_closed = true;
        }



    }

    /**
     * Every path that succeeds ends in getBookInfo. That is immediate on API 29 and later or when
     * permission is already held, and otherwise it waits for onRequestPermissionsResult. Declining
     * the explanation dialog sends no request, so no fetch happens.
     */
    protected void checkPermissions() {
        // Проверяем разрешение
        if(Build.VERSION.SDK_INT >= 29)
        {
            getBookInfo();
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Если пользователь ранее уже отказался предоставить разрешение
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Отображаем диалог с запросом на предоставление разрешения
                // После закрытия диалога отображается системное окно запроса разрешения
                new AlertDialog.Builder(getContext())
                        .setTitle("Предупреждение")
                        .setMessage("Приложение использует разрешение записи и чтения файлов для того, чтобы кешировать данные на устройстве. Без данного разрешения вы не сможете пользоваться приложением.")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The system request is sent only after the user confirms the
                                // explanation dialog; its result arrives in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_WRITE_DATA_PERMISSION);
                            }
                        })
                        .setNeutralButton("Отклонить", null)
                        .create()
                        .show();

            } else {
                // Запрашиваем разрешение
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_DATA_PERMISSION);
            }
        } else {
            getBookInfo();
        }
    }

    @Override
    public void onDestroy() {
        // The background work still finishes, but the cancelled task drops its result.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        super.onDestroy();
    }

    /**
     * Only the first entry of grantResults is checked, because the request asks for the single
     * write permission. An empty array, as after an interrupted request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_DATA_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getBookInfo();

                } else {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Предупреждение")
                            .setMessage("В приложении будет работать только поиск")
                            .create()
                            .show();
                }
                return;
            }
        }
    }

   /**
    * Sends a like action for the book to the like endpoint and updates the like icon and counter
    * in btn from the reply. The id is the book's EID for second-library books and its normal id
    * otherwise. Failures while building the request are logged and leave the button unchanged.
    */
   void likeProc(final View btn, int act){

       try {
           String user_id = ((MainActivity) getActivity()).user_id;
           long book_id = book.getIsFromLib2() ? book.getEID() : book.getId();
           String url = String.format(util.ereading_host + "/like.php?id=%s&book=%d&act=%d",user_id,book_id,act);

           // Passing the fragment to Ion ties the request to this fragment.
           Ion.with(BookInfoFragment.this)
                   .load(url)
                   .asString()
                   .setCallback(new FutureCallback<String>() {
                       @Override
                       public void onCompleted(Exception e, String result) {
                           // A null result means the request failed, so the button keeps its
                           // previous state.
                           if (result == null)
                               return;

                           // Response format: "<liked flag>#<like count>"
                           String[] pars = result.split("#");
                           // A reply that does not split into exactly two parts is ignored. "1" in
                           // the first part selects the first colour, and any other value selects
                           // the second. The second colour is the one EventHandler compares
                           // against when it picks the next action.
                           if (pars.length == 2){
                               ImageView img = (ImageView)btn.findViewById(R.id.imgLike);
                               TextView txt = (TextView)btn.findViewById(R.id.txtLike);
                               if(pars[0].equals("1")){
                                   img.setColorFilter(0xffaa1127);
                                   txt.setTextColor(0xffaa1127);
                               }
                               else{
                                   img.setColorFilter(0xffC9A16A);
                                   txt.setTextColor(0xffC9A16A);
                               }
                               txt.setText(pars[1]);
                           }
                       }
                   });
       }
       catch (Exception ex) { ex.printStackTrace();}

   }

    /**
     * Runs inside a try block, so an exception in any branch is logged and the click has no
     * further effect.
     */
    private class EventHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            try {
                if (v.equals(btnLike)) {
                    Log.i("***LIKE", "BOOK:");
                    // The text color shows whether the book is currently liked
                    int act = 2;
                    // Act 2 is sent while the counter shows the second colour and act 3 otherwise;
                    // before the first reply arrives, the layout's own text colour decides.
                    if (((TextView) btnLike.findViewById(R.id.txtLike)).getCurrentTextColor() != 0xffC9A16A)
                    {
                        act = 3;
                    }


                    likeProc(btnLike, act);
                } else if (v.equals(btnShare)) {
                    shareBook(book);
                } else if (v.equals(buyBtn)) {
                    openBuyLink(book);
                } else if (v.equals(copyright)) {
                    ((MainActivity) getActivity()).showCopyrightView(book);
                } else if (v.equals(searchByGenre)) {
                    // A null or empty category list shows a toast. Exactly one category starts the
                    // search at once, and several open a chooser. The chooser index maps straight
                    // into getCategories, which assumes getCategoriesNames lists names in the same
                    // order.
                    if (book.getCategories() == null || book.getCategories().isEmpty())
                    {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.undefined_genre), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(book.getCategories().size() == 1)
                    {
                        ((MainActivity) getActivity()).startSearchTask(SearchTask.SearchType.CATEGORY_SEARCH,
                                BookCategory.BASE_URL + book.getCategories().get(0).getId(), null);
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getString(R.string.search_by_category))
                            .setItems(book.getCategoriesNames(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ((MainActivity) getActivity()).startSearchTask(SearchTask.SearchType.CATEGORY_SEARCH,
                            BookCategory.BASE_URL + book.getCategories().get(which).getId(), null);
                        }});
                    builder.create().show();

                } else if (v.equals(readBtn)) {
                    // For closed books the read button works as a buy link.
                    if (book.getIsClosedByRightholder()) {
                        openBuyLink(book);
                        return;
                    }

                    // A local PDF opens in an external viewer, with a toast if none is installed.
                    // Otherwise the in-app reader opens at the saved bookmark for this book id.
                    if(new File(book.getBookPDFPath()).exists()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(book.getBookPDFPath())), "application/pdf");
                        try {
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(),
                                    "PDF reader is not installed", Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Bookmark bookmark = Tools.getBookmark(getActivity(), book.getId());
                        ((MainActivity) getActivity()).showReadingView(book, bookmark);
                    }
                } else if (v.equals(downloadBtn)) {
                    // When either file exists, both paths are deleted and the book leaves the
                    // downloads list; v is the download button itself, so findViewById returns it
                    // for relabelling. Otherwise MainActivity downloads the book and is given this
                    // fragment.
                    if (new File(book.getBookTXTPath()).exists()
                            || new File(book.getBookPDFPath()).exists()) {
                        new File(book.getBookPDFPath()).delete();
                        new File(book.getBookTXTPath()).delete();
                        Tools.removeFromDownloads(getActivity(), book.getId());
                        ((Button) v.findViewById(R.id.download)).setText(getActivity().getString(R.string.download));
                    } else {
                        ((MainActivity) getActivity()).startDownloadBook(BookInfoFragment.this, book);
                    }
                } else if (v.equals(btnFavorite)) {
                    // Each click toggles the favourite state stored through Tools and swaps the
                    // icon to match.
                    if (Tools.isFavorite(getActivity(), book)) {
                        Tools.removeFromFavorites(getActivity(), book.getId());
                        ((ImageView) btnFavorite).setImageResource(R.drawable.favorite_off);
                    } else {
                        Tools.addToFavorites(getActivity(), book);
                        ((ImageView) btnFavorite).setImageResource(R.drawable.favorite_on);
                    }
                } else if (v.equals(searchByAuthor)) {
                    ((MainActivity) getActivity()).startSearchTask(SearchTask.SearchType.AUTHOR_SEARCH,
                            Author.BASE_URL + book.getAuthor().getId(), null);
                }
            } catch (Exception ex) { ex.printStackTrace();}
        }
    }

    /**
     * Runs the book-details request on an executor, in the manner of an AsyncTask. execute calls
     * onPreExecute on the calling thread, then doInBackground on the executor. onPostExecute is
     * posted back through mHandler. The task is not reusable, because cancel sets a flag that is
     * never cleared.
     */
    private class GetAdditionalInfoTask {
        private ProgressDialog loading;


        /**
         * Checked only in onPostExecute, so the background request still runs to the end after a
         * cancel.
         */
        boolean isCancelled = false;


        /**
         * Records the flag, which makes onPostExecute drop the result, and closes the loading
         * dialog, so none is left open when the fragment is destroyed.
         */
        void cancel(boolean bCancel)
        {
             isCancelled = bCancel;
             if (loading != null) loading.dismiss();
        }

        /**
         * Created with the task, so it posts to the looper of the thread that constructs it, here
         * the thread running getBookInfo.
         */
        Handler mHandler = new Handler();

        /**
         * Returns the fuller book from Api, or null on any exception; onPostExecute treats null as
         * a connection error.
         */
        protected Book doInBackground() {
            try {
                Api api = new Api(getActivity());
                return api.getBookInfo(book);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public GetAdditionalInfoTask execute(ExecutorService executor)
        {
            onPreExecute();

            // The background Runnable only fetches; every view change goes through mHandler back
            // on the handler's thread.
            executor.execute(new Runnable() {
                                 public void run() {
                                     final Book b = doInBackground();
                                     mHandler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             onPostExecute(b);
                                         }
                                     });
                                 }
                             }


            );
            return this;}


        /**
         * The book parameter hides the fragment's field, so the field is set through
         * BookInfoFragment.this. Showing the error dialog is wrapped in try because getActivity
         * may no longer return a usable activity by then.
         */
        protected void onPostExecute(Book book) {
            if (isCancelled) return;
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
                loading = null;
            }
            // After a failure the book already shown is kept, so its buttons still work.
            if (book != null) {
                BookInfoFragment.this.book = book;
                updateInterface();
            } else {
                try {
                    new AlertDialog.Builder(getActivity()).setMessage(
                            getActivity().getString(R.string.error_connection)).create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Cancelling the progress dialog, for example with the back button, cancels the task, so a
         * late result is dropped.
         */
        protected void onPreExecute() {
            loading = new ProgressDialog(getActivity());
            loading.setMessage("Loading...");
            loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            loading.show();
        }
    }

    /**
     * Builds a bookstore search URL with the book title appended as given and opens it in whatever
     * app handles ACTION_VIEW.
     */
    void openBuyLink(Book book) {
        String link = "https://www.litres.ru/pages/biblio_search/?lfrom=YOUR_PARTNER_ID&q=" + book.getTitle();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Public, so code outside the fragment can relabel the download button to "delete" once a TXT
     * or PDF file exists; it never relabels the other way.
     */
    public void setBookState()
    {
        try {
            if (new File(book.getBookTXTPath()).exists()
                    || new File(book.getBookPDFPath()).exists())
                ((Button) downloadBtn).setText(getActivity().getString(R.string.delete_file));
        } catch (Exception e)
        {e.printStackTrace();
        }
    }

    public void setInfo(Book book) {
        this.book = book;
    }



    /**
     * Shares plain text made of title, author, description and a share link, with the same id
     * choice as likeProc. Failures starting the chooser are logged.
     */
    void shareBook(Book book)
    {

        long id = book.getIsFromLib2() ? book.getEID() : book.getId();

        String shareBody = book.getTitle() + "\n";
        shareBody += book.getAuthor().getName() + "\n";
        String descr = book.getDescription();
        // Descriptions longer than 200 characters are cut to 197 plus "...", e.g. 250 characters
        // become exactly 200; shorter ones pass unchanged.
        if (descr.length() > 200)
            descr = descr.substring(0, 197) + "...";
        shareBody += descr + "\n";
        shareBody += util.ereading_host + "/share/" + id;

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        try {
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_text)));
        }  catch (Exception ex) { ex.printStackTrace(); }

    }
}
