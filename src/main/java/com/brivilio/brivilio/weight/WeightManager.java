/*
 * Routes scale control to one of three device singletons chosen by the stored deviceType string.
 * The manager is itself a lazily built singleton; callers set the application context, then
 * startDevice records the type, resolves the device and starts it with that context and callback.
 * release and halt resolve again from the stored type, so they reach the device last started
 * unless deviceType changes in between.
 */
package com.brivilio.brivilio.weight;

import android.content.Context;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

public final class WeightManager {
    /**
     * SYNCHRONIZED makes ProviderFactory run once even when threads first call getInstance
     * together.
     */
    public static final kotlin.Lazy<WeightManager> lazyInstance=kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.SYNCHRONIZED,ProviderFactory.INSTANCE);//第一个参数是设置是否多线程的

    public static final kotlin.Lazy getLazyInstance() {
        return lazyInstance;
    }//单例

    public static final Companion Companion=new Companion(null);//伴生对象

    public static final class Companion {
        public static final kotlin.reflect.KProperty<Object>[] $$delegatedProperties;
        static {
            //by lazy 委托属性的属性引用

            PropertyReference1Impl propertyReference = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(Companion.class), "instance", "getInstance()Lcom/brivilio/brivilio/weight/WeightManager;");
            Reflection.property1(propertyReference);
            $$delegatedProperties = new kotlin.reflect.KProperty[]{propertyReference};
        }

        public Companion() {
        }

        public final WeightManager getInstance()
        {
            //返回由 lazy 委托创建的单例
            return ((WeightManager) WeightManager.getLazyInstance().getValue());
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }


    }

    public Context appContext;

    public String deviceType;//设备类型

    public WeightManager() {
        // Defaults to sunmi, so release or halt before any startDevice resolve to
        // DefaultScaleDevice.
        this.deviceType = "sunmi";
    }



    public final void setAppContext(Context context) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(context, "context");
        this.appContext = context;
    }



    public final void startDevice(String deviceType, WeightCallback weightCallback) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(deviceType, "deviceType");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(weightCallback, "weightCallback");
        // Stored before resolving so this call and later release or halt use the same type.
        this.deviceType=deviceType;
        WeightDevice weightDevice = resolveDevice();
        Context context = this.appContext;
        // setAppContext must run first; otherwise this throws after the device is resolved but
        // before it starts.
        if(context==null){
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("appContext");
        }
        weightDevice.start( context, weightCallback);
    }

    public final void release(){
        resolveDevice().release();
    }

    public final void halt(){
        resolveDevice().halt();
    }

    public  final WeightDevice resolveDevice(){
        String type=this.deviceType;
        WeightDevice device;
        // areEqual tolerates null, so a null or unknown type, e.g. "freshbase" with a lower-case
        // b, falls through to the simulated device.
        if(kotlin.jvm.internal.Intrinsics.areEqual(type,"sunmi")){
            device=DefaultScaleDevice.Companion.getInstance();
        }else if (kotlin.jvm.internal.Intrinsics.areEqual(type,"freshBase")){
            device= FreshBaseScaleDevice.Companion.getInstance();
        }else {
            device=SimulatedWeightDevice.Companion.getInstance();
        }
        return device;
    }
}
