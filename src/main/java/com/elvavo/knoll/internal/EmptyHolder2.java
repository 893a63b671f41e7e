package com.elvavo.knoll.internal;

public final class EmptyHolder2 {
}
