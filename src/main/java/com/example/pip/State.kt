/*
 * Game screens in order. Renderer compares ordinals, so PLAYING through BOSS_DOWN must stay before
 * LEVEL_CLEAR.
 */
package com.example.pip

enum class State {
  TITLE,
  INTRO,
  PLAYING,
  PAUSED,
  TRANSFORM,
  PIPE_DOWN,
  PIPE_UP,
  DYING,
  FLAG,
  BRIDGE,
  BOSS_DOWN,
  LEVEL_CLEAR,
  WORLD_CLEAR,
  CREDITS,
  GAME_OVER,
  UPSELL,
  ONLINE_RESULTS
}
