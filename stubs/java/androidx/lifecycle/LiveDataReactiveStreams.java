// Stand-in for androidx lifecycle-reactivestreams (not served at lifecycle 2.5.1 here): a LiveData
// that subscribes to a Publisher while it has active observers and cancels when it has none.
// Items are posted to the main thread; an error is rethrown there, as LiveData has no error state.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import java.util.concurrent.atomic.AtomicReference;

/**
 * This stub offers only fromPublisher; the library class also has toPublisher, which turns a
 * LiveData into a Publisher for a lifecycle owner.
 */
public final class LiveDataReactiveStreams {
    private LiveDataReactiveStreams() {
    }

    public static <T> LiveData<T> fromPublisher(Publisher<T> publisher) {
        return new PublisherLiveData<>(publisher);
    }

    private static final class PublisherLiveData<T> extends LiveData<T> {
        private final Publisher<T> publisher;
        private final AtomicReference<LiveDataSubscriber> subscriber = new AtomicReference<>();

        PublisherLiveData(Publisher<T> publisher) {
            this.publisher = publisher;
        }

        @Override
        protected void onActive() {
            super.onActive();
            LiveDataSubscriber s = new LiveDataSubscriber();
            subscriber.set(s);
            publisher.subscribe(s);
        }

        @Override
        protected void onInactive() {
            super.onInactive();
            LiveDataSubscriber s = subscriber.getAndSet(null);
            if (s != null) s.cancel();
        }

        private final class LiveDataSubscriber extends AtomicReference<Subscription> implements Subscriber<T> {
            @Override
            public void onSubscribe(Subscription s) {
                if (compareAndSet(null, s)) s.request(Long.MAX_VALUE);
                else s.cancel();
            }

            @Override
            public void onNext(T item) {
                postValue(item);
            }

            @Override
            public void onError(Throwable error) {
                subscriber.compareAndSet(this, null);
                new Handler(Looper.getMainLooper()).post(() -> {
                    throw new RuntimeException("LiveData does not handle errors: handle them upstream as state", error);
                });
            }

            @Override
            public void onComplete() {
                subscriber.compareAndSet(this, null);
            }

            void cancel() {
                Subscription s = get();
                if (s != null) s.cancel();
            }
        }
    }
}
