/*
 * Builds a full-screen, remote-friendly series browser inside one reused Dialog, moving between an
 * overview list, a series detail page, per-season episode lists, a cast page and an info page.
 * Every page is built through page(), which bumps epoch and cancels the previous page's store
 * watch, metadata subscriptions and worker jobs; each later callback compares the epoch it
 * captured with the current one and drops itself when stale. Store queries run on one worker
 * thread via task(), and their result Runnables are posted back to the main thread. Store change
 * notifications are coalesced by watchSeries() into delayed refreshes, and close(), reached by
 * dismissing the dialog, tears everything down for good.
 */
package de.eldanex.auroratv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/** Full-screen series browser backed by the local channel store and provider metadata. */
final class SeriesBrowser implements AutoCloseable {
    private static final int BG = 0xFF141416;
    /**
     * Accent colour used for the focus outline of buttons and for the highlighted series tab.
     */
    private static final int ACCENT = 0xFFFF9B73;
    private static final int MUTED = 0xFFB5B1AC;
    /**
     * Rows per page for both the series overview and the episode lists; the overview asks the
     * store for PAGE+1 rows so it can tell whether a next page exists.
     */
    private static final int PAGE = 40;

    private final android.app.Activity activity;
    private final ChannelStore store;
    private final String profile;
    private final Consumer<Channel> play;
    private final ProviderRepository metadata;
    private final ProviderImages images;
    /**
     * All UI updates and result Runnables are posted through this main-thread handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so store queries for a page run one after another and never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable ->
        new Thread(runnable,"ZapFaster IPTV-series-index"));
    /**
     * Metadata subscriptions of the current page, cancelled by page() and close().
     */
    private final List<ProviderRepository.Subscription> subscriptions=new ArrayList<>();
    /**
     * At most one store observation at a time; page() stops the old one before a new page
     * registers its own.
     */
    private SeriesIndex.Subscription seriesWatch;
    /**
     * Non-null while a delayed refresh is queued, which lets watchSeries() collapse bursts of
     * store notifications into one refresh.
     */
    private Runnable pendingIndexRefresh;
    /**
     * Futures of the current page's worker jobs, cancelled with interruption when the page changes
     * or the browser closes.
     */
    private final List<Future<?>> jobs=new ArrayList<>();
    private Dialog dialog; private LinearLayout box; private Consumer<String> primaryNavigation;
    /**
     * "Alle" is the group value that the group picker lists first and that the browser starts
     * with.
     */
    private String group="Alle",query="";
    /**
     * epoch counts page builds and closes; closed stays true after close(), and the instance
     * cannot be reopened after that because its worker has been shut down.
     */
    private int offset,epoch; private boolean closed;
    private Runnable debounce; private ProviderMetadata.Info providerInfo;
    private ProviderSource providerSource;

    /**
     * Uses a new ProviderImages for the activity.
     */
    SeriesBrowser(Activity activity, ChannelStore store, String profile,
                  Consumer<Channel> play, ProviderRepository metadata) {
        this(activity,store,profile,play,metadata,new ProviderImages(activity));
    }

    /**
     * Builds its own ProviderRepository from the vault and profile.
     */
    SeriesBrowser(Activity activity, ChannelStore store, String profile,
                  Vault vault, Consumer<Channel> play) {
        this(activity, store, profile, play, new ProviderRepository(activity, vault, profile));
    }

    SeriesBrowser(Activity activity, ChannelStore store, String profile,
                  Consumer<Channel> play, ProviderRepository metadata, ProviderImages images) {
        this.activity=activity; this.store=store; this.profile=profile;
        this.play=play; this.metadata=metadata; this.images=images;
    }

    /**
     * The passed repository is closed straight away; the metadata source actually used is the
     * ProviderRepository created by the vault constructor.
     */
    @Deprecated
    SeriesBrowser(Activity activity, ChannelStore store, String profile, Vault vault,
                  Consumer<Channel> play, TmdbRepository metadata) {
        this(activity, store, profile, vault, play);
        metadata.close();
    }

    /**
     * When set, every page shows a row of media tabs that hand their target key to this callback.
     */
    void navigation(Consumer<String> action){primaryNavigation=action;}
    void open(){overview();}
    /**
     * Applies the preferred group and query and restarts at the first page before building the
     * overview.
     */
    void open(String preferredGroup,String preferredQuery){
        group=preferredGroup; query=preferredQuery;
        offset=0; overview();
    }

    /**
     * Forwards key events to the dialog only while it is showing and the browser is open;
     * otherwise returns false so the caller handles them.
     */
    boolean dispatch(KeyEvent event){
        if(closed||dialog==null||!dialog.isShowing()) return false;
        return dialog.dispatchKeyEvent(event);
    }

    /**
     * Converts dp to pixels with the screen density, for example 44 dp at density 2.0 gives 88 px.
     */
    private int dp(float value){
        return Math.round(value*activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value,int size){
        TextView out=new TextView(activity); out.setText(value); out.setTextSize(size);
        out.setTextColor(Color.WHITE); out.setPadding(dp(8),dp(6),dp(8),dp(6)); return out;
    }

    /**
     * Creates a rounded button whose background changes on focus, which makes the current D-pad
     * target visible.
     */
    private Button button(String value,Runnable action){
        Button out=new Button(activity); out.setText(value); out.setAllCaps(false);
        out.setTextColor(Color.WHITE);out.setTextSize(13);
        StateListDrawable state=new StateListDrawable();
        // The focused state is added first on purpose, because a StateListDrawable uses the first
        // matching entry and the empty state set matches every state.
        for(boolean focused:new boolean[]{true,false}){
            android.graphics.drawable.GradientDrawable rectangle=
                new android.graphics.drawable.GradientDrawable();
            rectangle.setColor(focused?0xFF493126:0xFF202024);
            rectangle.setCornerRadius(dp(10));
            if(focused)rectangle.setStroke(dp(2),ACCENT);
            state.addState(focused?new int[]{android.R.attr.state_focused}:
                new int[0],rectangle);
        }
        out.setBackground(state); out.setPadding(dp(14),dp(5),dp(14),dp(5));
        out.setOnClickListener(clicked -> action.run());
        // Wraps the content in width with a fixed 44 dp height.
        LinearLayout.LayoutParams parameters=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(44));
        parameters.setMargins(dp(3),dp(3),dp(3),dp(3)); out.setLayoutParams(parameters);
        return out;
    }

    /**
     * Replaces the dialog content with a new page and returns the new epoch, which callers keep as
     * their expected value. It first cancels everything owned by the previous page so that no late
     * result can write into views that are no longer shown.
     */
    private int page(String title, Runnable back){
        stopSeriesWatch();
        epoch++;
        for(ProviderRepository.Subscription subscription:subscriptions)subscription.cancel();
        subscriptions.clear();
        for(Future<?> job:jobs)job.cancel(true);
        jobs.clear();
        if(debounce!=null)main.removeCallbacks(debounce);
        // The dialog is created once and reused across pages; its dismiss listener calls close(),
        // so dismissing it ends the browser.
        if(dialog==null){
            dialog=new Dialog(activity);
            dialog.setOnDismissListener(ignored->close());
        }
        box=new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(BG); box.setPadding(dp(20),dp(12),dp(20),dp(12));
        LinearLayout top=new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text(title,23),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); top.addView(button("Zurück",back));
        box.addView(top);
        if(primaryNavigation!=null){
            LinearLayout mediaNavigation=new LinearLayout(activity);
            String[] labels={"Live-TV","Filme","Serien","Favoriten"};
            String[] targets={"LIVE","MOVIE","SERIES","ALL"};
            for(int i=0;i<labels.length;i++){
                String target=targets[i];
                Button tab=button(labels[i],()->primaryNavigation.accept(target));
                // Marks the series tab as the current section.
                if(target.equals("SERIES"))tab.setTextColor(ACCENT);
                mediaNavigation.addView(tab,new LinearLayout.LayoutParams(0,dp(44),1));
            }
            box.addView(mediaNavigation);
        }
        // Back is consumed on both key down and key up but acts only on up, so the dialog never
        // dismisses itself on back and one press triggers one back action.
        dialog.setOnKeyListener((activeDialog,keyCode,event)->{
            if(keyCode!=KeyEvent.KEYCODE_BACK)return false;
            if(event.getAction()==KeyEvent.ACTION_UP)back.run();
            return true;
        });
        dialog.setContentView(box); dialog.show();
        // Set after show() so the window fills the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        return epoch;
    }

    /**
     * Runs background on the worker and posts the Runnable it returns to the main thread, where it
     * runs only if the browser is still open and expected still equals epoch. A failure shows a
     * toast for the same page, except when the thread was interrupted by a cancel from page() or
     * close(). Submissions after worker shutdown are ignored.
     */
    private void task(int expected, Callable<Runnable> background){
        try{
        jobs.add(worker.submit(()->{
            try{
                Runnable result=background.call();
                main.post(()->{ if(!closed&&expected==epoch) result.run(); });
            }catch(Exception exception){
                if(!Thread.currentThread().isInterrupted()){
                main.post(()->{
                    if(!closed&&epoch==expected)Toast.makeText(activity,
                        "Seriendaten konnten nicht geladen werden. Bitte erneut öffnen.",
                        Toast.LENGTH_LONG).show();
                });
                }
            }
        }));
        }catch(RejectedExecutionException exception){ /* worker already shut down by close() */ }
    }

    /**
     * Cancels the store observation and any queued delayed refresh.
     */
    private void stopSeriesWatch(){
        if(seriesWatch!=null){seriesWatch.cancel();seriesWatch=null;}
        if(pendingIndexRefresh!=null){main.removeCallbacks(pendingIndexRefresh);pendingIndexRefresh=null;}
    }

    /**
     * Observes series changes in the store and, after a 100 ms delay, runs refresh on the main
     * thread for the page with epoch expected. While a delayed refresh is pending, further
     * notifications add nothing, so ten quick changes lead to one refresh.
     */
    private void watchSeries(int expected,Runnable refresh){
        seriesWatch=store.observeSeries(()->main.post(()->{
            if(!closed&&expected==epoch&&pendingIndexRefresh==null){
                pendingIndexRefresh=()->{
                    // Cleared before running so a notification that arrives during refresh can
                    // queue the next one.
                    pendingIndexRefresh=null;
                    if(!closed&&expected==epoch)refresh.run();
                };
                main.postDelayed(pendingIndexRefresh,100);
            }
        }));
    }

    /**
     * Turns the index build state into a status line: an error takes precedence over completeness,
     * and otherwise the progress is shown as processed out of total episodes.
     */
    private String indexStatus(SeriesIndex.State state){
        if(!state.error.isEmpty())return "Aufbau pausiert · erneut versuchen";
        if(state.complete)return "Serien vollständig gebündelt";
        return "Aufbau läuft: "+state.processed+" / "+state.total
            +" Folgen · weitere Serien folgen";
    }

    /**
     * Builds the paged series list for the current group, query and offset, then loads a snapshot
     * on the worker and reloads it whenever the store reports series changes.
     */
    private void overview(){
        int expected=page("Serien · "+group,()->dialog.dismiss());
        LinearLayout actions=new LinearLayout(activity); actions.addView(button("Gruppe",()->{
            // The group picker always offers "Alle" first, followed by the store's series groups;
            // choosing one resets the offset to 0.
            List<String> groups=new ArrayList<>(); groups.add("Alle"); groups.addAll(store.groups("SERIES"));
            new AlertDialog.Builder(activity).setTitle("Seriengruppe").setItems(groups.toArray(new String[0]),
                (ignored,index)->{group=groups.get(index);offset=0;overview();}).show();
        }));
        actions.addView(button(query.isEmpty()?"Serien suchen":"Suche: "+query,()->keyboard("Serien suchen",
            query,value->{query=value;offset=0;overview();})));
        actions.addView(button("Infos / Speicher",this::settings));
        actions.addView(text("Quelle: dein IPTV-Anbieter",12));
        box.addView(actions);
        TextView status=text("Erste Serien werden geladen …",14); box.addView(status);
        ListView list=new ListView(activity); box.addView(list,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        List<ChannelStore.Series> series=new ArrayList<>();
        boolean[] complete={false};
        // The row subtitle is prefixed with "Mindestens" while the index is still incomplete,
        // because the episode count may still grow.
        Rows rows=new Rows(series::size,index->series.get(index).title,index->{
            return (complete[0] ? "" : "Mindestens ")
                + series.get(index).count + " verfügbare Folgen";
        }, index->series.get(index).logo);
        list.setAdapter(rows);
        // Guards against clicks on positions that the current list no longer contains.
        list.setOnItemClickListener((parent,node,position,rowId)->{if(position<series.size())detail(series.get(position));});
        LinearLayout navigation=new LinearLayout(activity);
        // Clamped at 0, so Previous on the first page just rebuilds page one.
        navigation.addView(button("‹ Vorherige",()->{offset=Math.max(0,offset-PAGE);overview();}));
        // Stays disabled until a snapshot shows that there are more than PAGE rows.
        Button next=button("Nächste ›",()->{offset+=PAGE;overview();}); next.setEnabled(false); navigation.addView(next);
        Button retry=button("Aufbau fortsetzen",()->{store.retrySeries();overview();});
        retry.setVisibility(View.GONE); navigation.addView(retry); box.addView(navigation);
        // The filter values are copied now, so a load that finishes later still queries what this
        // page shows even after the fields change.
        String snapshotGroup=group,snapshotQuery=query; int snapshotOffset=offset;
        // running allows one snapshot query at a time; again records that a change notification
        // came in meanwhile, so exactly one more query follows when the current one finishes.
        boolean[] running={false},again={false};
        Runnable[] refresh={null};
        refresh[0]=()->{
            if(closed||epoch!=expected)return;
            if(running[0]){again[0]=true;return;}
            running[0]=true;
            task(expected,()->{
                // Asks for PAGE+1 rows: 41 returned rows mean there is a next page, and only the
                // first 40 are shown.
                ChannelStore.SeriesSnapshot page;
                // A failed query frees the slot, so the next store change queries again.
                try{page=store.seriesSnapshot(snapshotGroup,snapshotQuery,snapshotOffset,PAGE+1);}
                catch(Exception failure){main.post(()->running[0]=false);throw failure;}
                return ()->{
                    running[0]=false;
                    // getSelectedItemPosition is -1 when nothing is selected, which the Math.max
                    // below turns into 0.
                    boolean wasEmpty=series.isEmpty(); int position=list.getSelectedItemPosition();
                    boolean more=page.rows.size()>PAGE;
                    series.clear(); series.addAll(page.rows.subList(0,
                        Math.min(PAGE,page.rows.size())));
                    complete[0]=page.state.complete; next.setEnabled(more);
                    retry.setVisibility(page.state.error.isEmpty()?View.GONE:View.VISIBLE);
                    // Builds the range label from the offset, for example offset 40 with 40 rows
                    // gives "Serien 41–80"; an empty page reads as final only when the index is
                    // complete.
                    status.setText((series.isEmpty()?(complete[0]?
                        "Keine Serien in dieser Auswahl":"Erste Treffer werden vorbereitet"):
                        "Serien "+(snapshotOffset+1)+"–"+(snapshotOffset+series.size()))+
                        " · "+indexStatus(page.state));
                    rows.notifyDataSetChanged();
                    // Focus moves to the list only on the first fill, so later refreshes do not
                    // steal focus from the buttons.
                    if(wasEmpty&&!series.isEmpty()){list.setSelection(Math.max(0,position));list.requestFocus();}
                    // Reruns once if a notification came in while the query was in flight, so the
                    // last change is never missed.
                    if(again[0]){again[0]=false;refresh[0].run();}
                };
            });
        };
        watchSeries(expected,refresh[0]); refresh[0].run();
    }

    /**
     * Shows one series with its poster, description, season buttons and provider details; back
     * returns to the overview with the last group, query and offset.
     */
    private void detail(ChannelStore.Series series){
        // providerInfo is reset so the page does not show details of a previously opened series
        // before this one's metadata arrives.
        int expected=page(series.title,this::overview); providerInfo=null;
        LinearLayout content=new LinearLayout(activity); box.addView(content,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        ImageView poster=new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(poster,new LinearLayout.LayoutParams(dp(180),dp(265)));
        image(poster,series.logo,180,265);
        LinearLayout side=new LinearLayout(activity); side.setOrientation(LinearLayout.VERTICAL);
        content.addView(side,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
        TextView status=text("Lokale Folgen verfügbar · Anbieterinfos werden geladen …",13);
        side.addView(status);
        android.widget.ScrollView scrollable=new android.widget.ScrollView(activity);
        TextView plot=text("Playlist-Titel: "+series.original+"\n"+series.count+" verfügbare Folgen",16);
        scrollable.addView(plot); side.addView(scrollable,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        android.widget.HorizontalScrollView seasonScroller=new android.widget.HorizontalScrollView(activity);
        LinearLayout seasons=new LinearLayout(activity); seasonScroller.addView(seasons);
        box.addView(seasonScroller);
        TextView seasonStatus=text("",12); box.addView(seasonStatus);
        // Season numbers already shown as buttons, kept sorted so that each new button can be
        // placed at its sorted position.
        java.util.SortedSet<Integer> shown=new TreeSet<>();
        Runnable refreshSeasons=()->task(expected,()->{
            // Runs on the worker; only the returned Runnable touches views and shown, and it runs
            // on the main thread.
            List<Integer> known=store.seasons(series.id);
            return ()->{
                seasonStatus.setText(indexStatus(store.seriesState()));
                // Negative numbers mean unsorted episodes and 0 means specials. A new season is
                // inserted at its sorted index, for example with 1 and 3 shown, season 2 goes to
                // index 1, so buttons stay in order as the index grows.
                for(int value:known)if(shown.add(value))seasons.addView(button(
                    value<0?"Unsortierte Folgen":value==0?"Specials":"Staffel "+value,()->episodes(series,value,0)),
                    new ArrayList<>(shown).indexOf(value));
            };
        });
        watchSeries(expected,refreshSeasons);
        refreshSeasons.run();
        LinearLayout options=new LinearLayout(activity); options.addView(button("Besetzung",()->cast(series)));
        options.addView(text("Quelle: dein IPTV-Anbieter",12)); box.addView(options);
        // The callback gets a status message and possibly null info; the message is always shown,
        // while plot and poster change only once info is present.
        subscriptions.add(metadata.series(store,series,(info,message)->{
            if(closed||epoch!=expected)return; status.setText(message); if(info==null)return;
            providerInfo=info; plot.setText(info.details()+"\n\nOriginaler Playlist-Titel: "+series.original);
            if(!info.image.isEmpty())image(poster,info.image,180,265);
        }));
    }

    /**
     * Lists one season's episodes from the playlist in pages of PAGE, enriched with provider
     * episode details where a stream id matches.
     */
    private void episodes(ChannelStore.Series series,int season,int wantedOffset){
        int expected=page(series.title+" · "+(season<0?"Unsortiert":season==0?"Specials":"Staffel "+season),
            ()->detail(series));
        TextView status=text("Nur Folgen aus deiner Playlist · Zuordnung anhand der Anbieter-Folgenkennung",13);
        box.addView(status);
        TextView loadingStatus=text("",12); box.addView(loadingStatus);
        ListView list=new ListView(activity); box.addView(list,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        List<Channel> channels=new ArrayList<>();
        Map<String,ProviderMetadata.Episode> info=new HashMap<>();
        // The last argument supplies the fallback image: the provider series image when known,
        // otherwise the series logo.
        Rows rows;
        rows=new Rows(channels::size,index->{
            // Prefers the provider episode title and falls back to the playlist name when there is
            // no entry or its title is empty.
            Channel channel=channels.get(index); ProviderMetadata.Episode detail=info.get(channel.key());
            return detail==null||detail.title.isEmpty()?channel.name:detail.title;
        },index->{
            ProviderMetadata.Episode detail=info.get(channels.get(index).key());
            return detail==null?"Verfügbar · keine Anbieterinfos gespeichert":
                detail.date+(detail.date.isEmpty()?"":" · ")+detail.plot;
        },index->{
            Channel channel=channels.get(index); ProviderMetadata.Episode detail=info.get(channel.key());
            return detail!=null&&!detail.image.isEmpty()?detail.image:channel.logo;
        },index->providerInfo!=null&&!providerInfo.image.isEmpty()
            ?providerInfo.image:series.logo);
        list.setAdapter(rows);
        list.setOnItemClickListener((parent,node,position,rowId)->{
            if(position>=channels.size())return; Channel selected=channels.get(position);
            // The channel is read before dismissing; dismissing runs the dismiss listener, which
            // closes the browser, so this instance is finished once playback starts.
            dialog.dismiss(); play.accept(selected);
        });
        LinearLayout navigation=new LinearLayout(activity);
        navigation.addView(button("‹ Vorherige",()->episodes(series,season,Math.max(0,wantedOffset-PAGE))));
        Button next=button("Nächste ›",()->episodes(series,season,wantedOffset+PAGE)); navigation.addView(next);
        navigation.addView(text("Quelle: dein IPTV-Anbieter",12)); box.addView(navigation);
        // Rebuilds the key-to-episode map for the visible channels, matching provider episodes by
        // stream id. Without providerInfo or providerSource the map stays empty and rows show only
        // playlist data; an exception leaves the entries collected so far.
        Runnable updateInfo=()->{
            info.clear();
            if(providerInfo!=null)try{
                ProviderSource source=providerSource;
                for(Channel channel:channels) {
                    ProviderMetadata.Episode detail=source==null?null:
                        providerInfo.episodes.get(source.streamId(channel));
                    if(detail!=null)info.put(channel.key(),detail);
                }
            }catch(Exception ignored){}
            rows.notifyDataSetChanged();
        };
        Runnable load=()->task(expected,()->{
            // Loads the whole season and slices it into the window from wantedOffset to
            // wantedOffset+PAGE.
            List<Channel> all=store.episodes(series.id,season); List<Channel> visible=new ArrayList<>();
            for(int index=wantedOffset;index<Math.min(all.size(),wantedOffset+PAGE);index++)visible.add(all.get(index));
            // For example 85 episodes at offset 80 show 5 rows and disable Next, because 120 is
            // not below 85.
            boolean more=wantedOffset+PAGE<all.size();
            return ()->{
                boolean wasEmpty=channels.isEmpty(); channels.clear(); channels.addAll(visible); next.setEnabled(more);
                loadingStatus.setText(indexStatus(store.seriesState()));
                updateInfo.run();
                if(wasEmpty&&!channels.isEmpty()){list.setSelection(0);list.requestFocus();}
            };
        });
        watchSeries(expected,load); load.run();
        // providerSource is looked up on the worker only once provider info has arrived; after
        // that, updateInfo maps the visible channels again.
        subscriptions.add(metadata.series(store,series,(bundle,message)->{
            if(closed||epoch!=expected)return;
            status.setText(message+" · Nur Folgen aus deiner Playlist");
            if(bundle!=null){
                providerInfo=bundle;
                task(expected,()->{
                    ProviderSource source=metadata.sourceForImagesAndEpisodes(); return ()->{providerSource=source;updateInfo.run();};
                });
            }
        }));
    }

    private void cast(ChannelStore.Series series){
        // Takes the provider info already loaded for the detail page so the cast shows at once,
        // then subscribes for fresh data.
        ProviderMetadata.Info info=providerInfo; int expected=page("Besetzung · "+series.title,()->detail(series));
        TextView status=text(info==null?"Anbieterinfos werden geladen …":"Quelle: dein IPTV-Anbieter",13); box.addView(status);
        TextView actors=text(info==null||info.cast.isEmpty()?"Keine Angaben vom Anbieter":info.cast,20);
        android.widget.ScrollView scrollable=new android.widget.ScrollView(activity);scrollable.addView(actors);
        box.addView(scrollable,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        subscriptions.add(metadata.series(store,series,(bundle,message)->{
            if(closed||epoch!=expected)return;
            status.setText(message);
            if(bundle!=null){providerInfo=bundle;actors.setText(bundle.cast.isEmpty()?"Keine Angaben vom Anbieter":bundle.cast);}
        }));
    }

    /**
     * Opens an on-screen keyboard in its own modal dialog for D-pad input; it is not tied to
     * epoch, and applying the text hands it to callback before the modal closes.
     */
    private void keyboard(String title,String initial,Consumer<String> callback){
        Dialog modal=new Dialog(activity);
        LinearLayout column=new LinearLayout(activity); column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(20),dp(12),dp(20),dp(12)); column.setBackgroundColor(BG);
        column.addView(text(title,22));
        EditText input=new EditText(activity); input.setSingleLine(); input.setTextColor(Color.WHITE);
        // The system keyboard stays hidden until the "Android-Tastatur" button turns it on.
        input.setShowSoftInputOnFocus(false); input.setText(initial); input.setSelection(input.length());
        column.addView(input);
        String[] layout={"ABCDEFGHIJ","KLMNOPQRST","UVWXYZ0123","456789ÄÖÜß"};
        for(String line:layout){
            LinearLayout row=new LinearLayout(activity); column.addView(row);
            for(char character:line.toCharArray()){
                String value=String.valueOf(character);
                Button key=button(value,()->{
                    // Inserts at the selection end, clamped to 0; letters stop being added once
                    // the text has 120 characters.
                    int cursor=Math.max(0,input.getSelectionEnd());
                    if(input.length()<120)input.getText().insert(cursor,value);
                });
                key.setPadding(0,0,0,0); key.setLayoutParams(new LinearLayout.LayoutParams(0,dp(40),1));
                row.addView(key);
            }
        }
        LinearLayout controls=new LinearLayout(activity);
        // Space is appended at the end, not at the cursor, and is not limited by the 120 character
        // cap.
        controls.addView(button("Leerzeichen",()->input.append(" ")));
        // Deletes the character before the selection end and does nothing at position 0.
        controls.addView(button("⌫",()->{int cursor=Math.max(0,input.getSelectionEnd()); if(cursor>0)input.getText().delete(cursor-1,cursor);}));
        controls.addView(button("Android-Tastatur",()->{input.setShowSoftInputOnFocus(true);input.requestFocus();((android.view.inputmethod.InputMethodManager)activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).showSoftInput(input,android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);}));
        controls.addView(button("Übernehmen",()->{callback.accept(input.getText().toString());modal.dismiss();}));
        column.addView(controls); modal.setContentView(column); modal.show();
        modal.getWindow().setLayout(dp(760),ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void settings(){
        // The returned epoch is not needed because this page starts no background work.
        page("Anbieterinfos · Speicher",this::overview);
        android.widget.ScrollView scroll=new android.widget.ScrollView(activity);
        scroll.addView(text("Film- und Serieninfos kommen ausschließlich von deiner "
            +"hinterlegten IPTV-Anbieter-Schnittstelle. Keine automatische "
            +"TVmaze- oder TMDB-API-Abfrage.\n\nInfos werden verschlüsselt im internen "
            +"TV-Speicher gesichert und zuerst daraus angezeigt. Nach 24 Stunden "
            +"wird bei Bedarf im Hintergrund aktualisiert; vorhandene Daten bleiben "
            +"bei Fehlern erhalten.\n\nBilder werden dauerhaft im App-Speicher "
            +"gespeichert, bis zu 256 MB. Bei vollem Bildspeicher werden die ältesten "
            +"Bilder ersetzt. Der Anbieter kann externe Bildserver verwenden. Bereits "
            +"gespeicherte Bilder brauchen keinen erneuten Download.\n\n"
            +"Die Sprache entspricht den vom Anbieter gelieferten Texten. Bei "
            +"fehlenden Infos bleiben deine lokalen Folgen abspielbar.",18));
        box.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
    }

    /**
     * Static, so it can be shown without a browser instance; the version comes from SetupServer.
     */
    static void about(Activity activity){
        new AlertDialog.Builder(activity).setTitle("ZapFaster IPTV · Datenquellen")
            .setMessage("ZapFaster IPTV "+SetupServer.version(activity)+"\n\n"
                +"Film- und Serieninfos: deine IPTV-Anbieter-Schnittstelle. "
                +"Keine automatischen TVmaze- oder TMDB-API-Abfragen. "
                +"Bilder können auf vom Anbieter genannten externen Bildservern liegen. "
                +"Infos und Bilder werden im internen App-Speicher wiederverwendet. "
                +"IPTV-Inhalte stammen aus deiner Quelle.")
            .setPositiveButton("Schließen",null).show();
    }

    /**
     * A generic list adapter that reads its size, texts and image sources through index functions,
     * so it always reflects the current contents of the list it wraps.
     */
    final class Rows extends BaseAdapter {
        final java.util.function.IntSupplier length; final java.util.function.IntFunction<String> title,subtitle,poster,fallback;
        /**
         * Fixes the row count to the given value.
         */
        Rows(int count,java.util.function.IntFunction<String> title,java.util.function.IntFunction<String> subtitle,java.util.function.IntFunction<String> poster){
            this(()->count,title,subtitle,poster);
        }
        Rows(java.util.function.IntSupplier length,java.util.function.IntFunction<String> title,java.util.function.IntFunction<String> subtitle,java.util.function.IntFunction<String> poster){
            // Uses an empty fallback image for every row.
            this(length,title,subtitle,poster,index->"");
        }
        Rows(java.util.function.IntSupplier length,java.util.function.IntFunction<String> title,java.util.function.IntFunction<String> subtitle,java.util.function.IntFunction<String> poster,java.util.function.IntFunction<String> fallback){
            this.length=length;this.title=title;this.subtitle=subtitle;this.poster=poster;this.fallback=fallback;
        }
        @Override public int getCount(){return length.getAsInt();} @Override public Object getItem(int index){return index;} @Override public long getItemId(int index){return index;}
        @Override public View getView(int index,View old,ViewGroup root){
            // Recycled rows keep their child views in an Object[] tag holding image, title and
            // subtitle, so only new rows build views.
            LinearLayout row; if(old instanceof LinearLayout) row=(LinearLayout)old; else {
                row=new LinearLayout(activity); row.setPadding(dp(6),dp(5),dp(6),dp(5));
                Object[] tags=new Object[3]; ImageView image=new ImageView(activity);
                tags[0]=image; image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                row.addView(image,new LinearLayout.LayoutParams(dp(62),dp(76)));
                LinearLayout details=new LinearLayout(activity); details.setOrientation(LinearLayout.VERTICAL);
                TextView name=text("",18); tags[1]=name;
                TextView detail=text("",13); tags[2]=detail;
                name.setMaxLines(1); detail.setMaxLines(2); detail.setTextColor(MUTED);
                details.addView(name); details.addView(detail);
                row.addView(details,new LinearLayout.LayoutParams(0,dp(82),1)); row.setTag(tags);
            }
            Object[] tags=(Object[])row.getTag();
            ((TextView)tags[1]).setText(title.apply(index));
            ((TextView)tags[2]).setText(subtitle.apply(index));
            // Binds the poster at the 62 x 76 dp thumbnail size, with the fallback source passed
            // along.
            images.bind((ImageView)tags[0],poster.apply(index),fallback.apply(index),dp(62),dp(76));
            return row;
        }
    }

    private void image(ImageView view,String rawUrl,int widthDp,int heightDp){
        images.bind(view,rawUrl,dp(widthDp),dp(heightDp));
    }

    /**
     * Walks the view tree and clears every ImageView through Glide so that pending and held image
     * loads are released before the views are dropped.
     */
    private void clearImages(View root){
        if(root instanceof ImageView)Glide.with(activity).clear((ImageView)root);
        if(root instanceof ViewGroup)for(int index=0;index<((ViewGroup)root).getChildCount();index++)
            clearImages(((ViewGroup)root).getChildAt(index));
    }

    /**
     * Safe to call more than once, because the flag makes later calls return early; this matters
     * since dismissing the dialog below runs the dismiss listener, which calls close again.
     */
    @Override public void close(){
        if(closed)return;
        closed=true;
        stopSeriesWatch();
        // Bumping epoch makes every result already posted to the main thread skip itself.
        epoch++;
        if(debounce!=null)main.removeCallbacks(debounce);
        for(ProviderRepository.Subscription subscription:subscriptions)subscription.cancel();
        subscriptions.clear();
        for(Future<?> job:jobs)job.cancel(true);
        jobs.clear();
        // Subscriptions and jobs are cancelled first, then the metadata source, the image loader
        // and the worker are shut down; later task() submissions are rejected and ignored.
        metadata.close(); images.close(); worker.shutdownNow();
        if(box!=null){clearImages(box);box.removeAllViews();box=null;}
        // The field is cleared before dismissing so the browser holds no reference to the dialog
        // once it is closed.
        Dialog activeDialog=dialog; dialog=null;
        if(activeDialog!=null&&activeDialog.isShowing())activeDialog.dismiss();
        providerInfo=null;providerSource=null;
    }
}
