package app.ui;

/**
 * One-shot list of callbacks: the first drain marks the queue done and runs each queued callback
 * once. The done flag also serves as a cancellation check.
 */
public final class CallbackQueue {

    public final Object items;
    public boolean done;

    /**
     * Kind 2 leaves items null, so drain needs a queue made by one of the other constructors.
     */
    public CallbackQueue(int kind){
        switch(kind){
            case 2:
                items = null;
                done = false;
                break;
            default:
                items = new java.util.ArrayList<>();
        }
    }

    public CallbackQueue(Object a, boolean b){
        items = a;
        done = b;
    }

    public void drain(){
        java.util.ArrayList<Runnable> local;
        synchronized(this){
            if(done) return;
            done = true;
            // The list is copied and cleared under the lock, and callbacks run outside it. A
            // callback that throws does not stop the rest.
            local = new java.util.ArrayList<>((java.util.ArrayList<Runnable>)items);
            ((java.util.ArrayList<?>)items).clear();
        }
        for(Runnable r : local){
            try{ r.run(); }catch(Exception ignored){}
        }
    }

    public synchronized boolean isDone(){ return done; }

}
