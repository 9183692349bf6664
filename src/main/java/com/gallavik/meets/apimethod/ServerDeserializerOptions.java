package com.gallavik.meets.apimethod;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Mix-in for MeetsSerializable while reading server answers: they name no class, so the
 * "@class" type id that local JSON carries is switched off.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface ServerDeserializerOptions {
}
