package com.brivilio.brivilio.weight;

import android.content.Context;

import j.a0.d.m_2;
import j.a0.d.o_2;

public final class WeightManager {
    /**
     * SYNCHRONIZED lazy: concurrent first callers of getInstance share one manager.
     */
    public static final j.f_2<WeightManager> lazyInstance=j.h_2.a(j.i_2.SYNCHRONIZED,ProviderFactory.INSTANCE);//第一个参数是设置是否多线程的

    public static final j.f_2 getLazyInstance() {
        return lazyInstance;
    }//单例

    public static final Companion Companion=new Companion(null);//伴生对象

    public static final class Companion {
        public static final j.d0.e_2<Object>[] $$delegatedProperties;
        static {
            //by lazy 委托属性的属性引用

            m_2 propertyReference = new m_2(o_2.a(Companion.class), "INSTANCE", "getINSTANCE()Lcom/brivilio/brivilio/weight/WeightProvider;");
            o_2.c(propertyReference);
            $$delegatedProperties = new j.d0.e_2[]{propertyReference};
        }

        public Companion() {
        }

        public final WeightManager getInstance()
        {
            //返回由 lazy 委托创建的单例
            return ((WeightManager) WeightManager.getLazyInstance().getValue());
        }

        public Companion(j.a0.d.g_2 marker) {
            this();
        }


    }

    public Context appContext;

    public String deviceType;//设备类型

    public WeightManager() {
        // Until startDevice runs, release and halt go to the default scale device.
        this.deviceType = "sunmi";
    }



    public final void setAppContext(Context context) {
        j.a0.d.i_2.f(context, "context");
        this.appContext = context;
    }



    public final void startDevice(String deviceType, WeightCallback weightCallback) {
        j.a0.d.i_2.f(deviceType, "deviceType");
        j.a0.d.i_2.f(weightCallback, "weightCallback");
        // Stored before resolving, so later release and halt reach the same device type.
        this.deviceType=deviceType;
        WeightDevice weightDevice = resolveDevice();
        // appContext stays null unless setAppContext was called first.
        Context context = this.appContext;
        if(context==null){
            j.a0.d.i_2.t("mContext");
        }
        weightDevice.start2( context, weightCallback);
    }

    public final void release(){
        resolveDevice().release();
    }

    public final void halt(){
        resolveDevice().halt();
    }

    /**
     * The first two literals select devices; any other value falls back to the simulator.
     */
    public  final WeightDevice resolveDevice(){
        String type=this.deviceType;
        WeightDevice deviceStub;
        if(j.a0.d.i_2.a(type,"sunmi")){
            deviceStub=DefaultScaleDevice.Companion.getInstance();
        }else if (j.a0.d.i_2.a(type,"freshBase")){
            deviceStub= CommunicationException.Companion.getInstance();
        }else {
            deviceStub=SimulatedWeightDevice.Companion.getInstance2();
        }
        return deviceStub;
    }
}
