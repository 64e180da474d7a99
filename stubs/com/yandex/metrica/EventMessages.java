/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. The event types and the events made from them.
 */
package com.yandex.metrica;

final class EventMessages {
    enum EventType {
        EVENT_TYPE_INIT(1),
        EVENT_TYPE_REGULAR(4),
        EVENT_TYPE_ERROR(5),
        EVENT_TYPE_EXCEPTION_UNHANDLED(6),
        EVENT_TYPE_ACTIVITY_START(7),
        EVENT_TYPE_SESSION_START_MANUALLY(8),
        EVENT_TYPE_REFERRER(9),
        EVENT_TYPE_STARTUP(10),
        EVENT_TYPE_IDENTITY(11),
        EVENT_TYPE_NATIVE_CRASH(12),
        EVENT_TYPE_INIT_BACKGROUND(13);

        private final int typeId;

        EventType(int typeId) {
            this.typeId = typeId;
        }

        int getTypeId() {
            return typeId;
        }

        static EventType forTypeId(int typeId) {
            for (EventType type : values()) {
                if (type.typeId == typeId) {
                    return type;
                }
            }
            return null;
        }
    }

    private EventMessages() {
    }

    static ReportEvent createEvent(EventType type) {
        return createEvent(type, "");
    }

    static ReportEvent createEvent(EventType type, String value) {
        return new ReportEvent(value, type.getTypeId());
    }
}
