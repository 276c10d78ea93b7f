// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): connection options.
package com.galtavia.blelocker.library.connect.options;

public class BleConnectOptions {

    private final int connectRetry;
    private final int connectTimeout;
    private final int serviceDiscoverRetry;
    private final int serviceDiscoverTimeout;
    private final int enableNotifyRetry;
    private final int enableNotifyTimeout;

    private BleConnectOptions(Builder builder) {
        connectRetry = builder.connectRetry;
        connectTimeout = builder.connectTimeout;
        serviceDiscoverRetry = builder.serviceDiscoverRetry;
        serviceDiscoverTimeout = builder.serviceDiscoverTimeout;
        enableNotifyRetry = builder.enableNotifyRetry;
        enableNotifyTimeout = builder.enableNotifyTimeout;
    }

    public static class Builder {

        private int connectRetry;
        private int connectTimeout;
        private int serviceDiscoverRetry;
        private int serviceDiscoverTimeout;
        private int enableNotifyRetry;
        private int enableNotifyTimeout;

        public Builder setConnectRetry(int retry) {
            connectRetry = retry;
            return this;
        }

        public Builder setConnectTimeout(int timeout) {
            connectTimeout = timeout;
            return this;
        }

        public Builder setServiceDiscoverRetry(int retry) {
            serviceDiscoverRetry = retry;
            return this;
        }

        public Builder setServiceDiscoverTimeout(int timeout) {
            serviceDiscoverTimeout = timeout;
            return this;
        }

        public Builder setEnableNotifyRetry(int retry) {
            enableNotifyRetry = retry;
            return this;
        }

        public Builder setEnableNotifyTimeout(int timeout) {
            enableNotifyTimeout = timeout;
            return this;
        }

        public BleConnectOptions build() {
            return new BleConnectOptions(this);
        }
    }
}
