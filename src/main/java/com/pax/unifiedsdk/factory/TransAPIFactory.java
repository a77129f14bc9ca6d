package com.pax.unifiedsdk.factory;

public final class TransAPIFactory {
    private TransAPIFactory() {
    }

    public static ITransAPI createTransAPI() {
        return new TransApiImpl();
    }
}
