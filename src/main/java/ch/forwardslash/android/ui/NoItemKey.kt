package ch.forwardslash.android.ui

// Default per-item lambda for LazyColumn items: always yields null.
private object NoItemKey : (Any?) -> Any? {
            /**
             * Ignores its argument, and one shared instance serves every caller.
             */
            override fun invoke(item: Any?): Any? = null
        }
