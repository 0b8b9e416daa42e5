/* Stand-in for RxGalleryFinal's RxBusResultDisposable: the callback that receives a result event. */
package cn.finalteam.rxgalleryfinal.rxbus;

public abstract class RxBusResultDisposable<T> {
    protected abstract void onEvent(T event) throws Exception;
}
