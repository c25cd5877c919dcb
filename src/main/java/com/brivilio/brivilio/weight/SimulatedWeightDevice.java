/*
 * Produces random scale readings in place of a hardware device. start launches a background thread
 * whose WeightPollTask calls runPolling, which enters pollWeights: it sleeps 500 ms, then hands a
 * random WeightReading to the callback through ktxRunOnUi, and repeats. The running thread sits in
 * a volatile field so halt and release, called from another thread, can find and interrupt it. One
 * shared instance comes from a synchronized lazy in the static fields, reached through
 * Companion.getInstance.
 */
package com.brivilio.brivilio.weight;

import android.content.Context;

import com.brivilio.brivilio.ktx.UiExtensions;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.Unit;

import java.util.Random;

public final class SimulatedWeightDevice implements WeightDevice{
    /**
     * Volatile so a halt on another thread sees the latest thread; it is not cleared after
     * interruption, so a second halt just interrupts the ended thread again.
     */
    private volatile Thread steelyardsThread;

    public void start(Context context, final WeightCallback weightCallback) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(context, "context");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(weightCallback, "weightCallback");

        // Each call ends the previous polling thread before starting its own; halt and release end it.
        halt();
        steelyardsThread = new Thread(new WeightPollTask(this, weightCallback));
        steelyardsThread.start();
    }

    public void release() {
        halt();
    }

    public void halt() {
        Thread thread = steelyardsThread;
        // Null until the first start, so halt or release before any start does nothing.
        if (thread != null) {
            thread.interrupt();
        }
    }
    //每隔500毫秒在UI线程上回调一个随机的模拟重量
    public static final void pollWeights(final SimulatedWeightDevice $this, final WeightCallback $weightCallback) {
        try {
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull($this, "this$0");
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull($weightCallback, "$weightCallback");
            // Loops until release or halt interrupts the thread, which then ends quietly.
            while (true){
                // An interrupt during this sleep, or one left pending from the previous pass,
                // throws InterruptedException here, which the outer catch turns into a normal
                // exit.
                Thread.sleep(500);

                UiExtensions.ktxRunOnUi($this, new Function1() {

                    private void update(SimulatedWeightDevice $this$ktxRunOnUi) {
                        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull($this$ktxRunOnUi, "$this$ktxRunOnUi");

                        // Both weights lie in 0..999 and status is true for an even net weight,
                        // e.g. net 412 gives true and 413 false; mask 8 gives errorCode its
                        // default 0.
                        int netWeight = new Random().nextInt(1000);
                        int tareWeight = new Random().nextInt(1000);

                        $weightCallback.onWeight(new WeightReading(netWeight, tareWeight, (netWeight % 2 == 0), 0, 8, null));
                    }

                    @Override
                    public Object invoke(Object o) {
                        update((SimulatedWeightDevice) o);
                        return Unit.INSTANCE;
                    }
                });
            }
        } catch (InterruptedException interrupted) {
            // Ended by release or halt.
        } catch (Throwable throwable) {
            // Any other failure leaves the thread with its original type.
            throw rethrow(throwable);
        }
    }
    //kotlin中的伴生对象
    public static   final  Companion Companion=new Companion(null);
    /**
     * SYNCHRONIZED mode runs the factory once even under concurrent first calls, so every
     * getInstance returns the same device and thread field.
     */
    public static final kotlin.Lazy<SimulatedWeightDevice> lazyInstance=kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.SYNCHRONIZED,SimulatedDeviceFactory.INSTANCE);

    public static final kotlin.Lazy getLazyInstance() {
        return lazyInstance;
    }

    public static final class Companion {
        public static final kotlin.reflect.KProperty<Object>[] $$delegatedProperties;
        static {
            //by lazy 委托属性的属性引用
            PropertyReference1Impl propertyReference = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(Companion.class), "instance", "getInstance()Lcom/brivilio/brivilio/weight/SimulatedWeightDevice;");
            Reflection.property1(propertyReference);
            $$delegatedProperties = new kotlin.reflect.KProperty[]{propertyReference};
        }

        public Companion() {
        }

        public final SimulatedWeightDevice getInstance() {
            //返回由 lazy 委托创建的单例

            return (SimulatedWeightDevice) SimulatedWeightDevice.getLazyInstance().getValue();
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }


    }


    //不声明受检异常直接重新抛出
    private static <T extends Throwable> RuntimeException rethrow(Throwable tThrowable) throws T {
        throw (T) tThrowable;
    }

    public static void runPolling(SimulatedWeightDevice $this, WeightCallback $weightCallback) {
        SimulatedWeightDevice.pollWeights($this, $weightCallback);

    }

}
