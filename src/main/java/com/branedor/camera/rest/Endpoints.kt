package com.branedor.camera.rest

class Endpoints {
    companion object {
        private const val BASE_PROD_URL = "https://prod.photo-albums.example/"
        const val BASE_STAGE_URL = "http://203.0.113.10:3000/"
        /**
         * The trailing slash lets Retrofit resolve relative paths under api/. The system property
         * branedor.server, when set, names another server, such as the stand-in on this machine.
         */
        val BASE_URL: String
            get() = System.getProperty("branedor.server", BASE_PROD_URL) + "api/"

    }
}
