/*
 * Lists the kinds of command a UserCommand can carry, beginning with one new-game entry per table
 * game variant.
 */
package com.kb.Carrom3D;

enum UserCommandType
{
	NewGameSquareCarrom,
	NewGameHexCarrom,
	NewGameRoundCarrom,
	NewGameCrokinole,
	NewGamePool8,
	NewGamePool9,
	NewGamePool6,
	NewGamePool10,
	NewGamePool3,
	NewGamePool7,
	NewGamePool8UK,
	NewGamePoolStraight,
	NewGameRotationPool,
	NewGamePoolDrill,
	NewGamePoolDrill2,
	NewGameOnePocket,
	NewGameCaromBilliards,
	NewGameCaromBilliardsOneCushion,
	NewGameBilliard4Ball,
	NewGameBankPool,
	NewGameSnooker,
	NewGameSnooker6,
	NewGameSnooker10,
	NewGameSnookerDrill2,
	
	/**
	 * After the new-game block come view, settings, input, network, game-flow and stroke replay
	 * commands; ordinals follow declaration order, so inserting a constant shifts the ordinal of
	 * every one after it.
	 */
	RotateBoardSkin,
	RotateTableColors,
	RotateTableBorders,
	SwitchScenery,
	ToggleVBOs,
	SwitchFixedPointMode,
	DestroyBoard,
	TouchEventOccurred,
	KeyDownOccurred,
	UndoLastStroke,
	ResumeGame,
	ShowHideShootBtn,
	ActivityResumed,
	
	DisplayCueSpinTilt,	
	
	JoinNetworkPlayer,
	ConfirmJoinNetworkPlayer,
	
	ToggleToolsPnl,
	ToggleSound,
	CleanUp,
	HandleTouchEvent,
	RevertToReposition,
	ToggleBirdsEyeView,
	OpenChatWindow,
	RestartGame,
	ShowJoinNetworkAlert,
	ToggleSlowMotion,
	TogglePanMode,
	ShowDebugText,
	ConcedeGame,
	JoinFacebookGame,
	
	RotateCoinTextures,
	HideTableColorPicker,

	ReplayStroke,
	UndoStroke,
	RedoStroke
}
